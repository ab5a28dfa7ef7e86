/*
 * Records which radios and podcasts the user has picked as favorites or recents, stored as rows
 * keyed by object id, type and subtype. Create, delete and toggle calls write these rows through
 * greenDAO and then broadcast a USER_SELECTED_UPDATE event. Podcasts are also written to their own
 * base table when selected. They are removed from it only once no selection row of any subtype
 * still points at them. Recents are capped: after each insert, the oldest one is dropped if the
 * count for that type passes nine. New favorites get an order one above the current maximum.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntityDao;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserSelectedEntity {
    /**
     * Type codes are compared with the ordinal of an object's getSelectedEntityType, so they must
     * match that enum's order.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_RADIO = 0;
    public static final int TYPE_PODCAST = 1;

    private final GDAOUserSelectedEntity mDbUserSelectedEntity;

    /**
     * Subtype separates favorites from recents; a row with the same id and type can exist once per
     * subtype.
     */
    public static final int SUBTYPE_FAVORITE = 0;
    public static final int SUBTYPE_RECENT = 1;
    public static final int SUBTYPE_DISABLED = 2;


    /**
     * Carries one favorite to insert during changeFavorites, including its position and timestamp.
     */
    public static class FavoriteInfo {
        private long itemId;
        private int itemType;
        private UserSelectable item;
        private long timestamp;
        private int order;

        public FavoriteInfo(UserSelectable item, long itemId, int itemType, long timestamp, int order) {
            this.itemId = itemId;
            this.itemType = itemType;
            this.item = item;
            this.timestamp = timestamp;
            this.order = order;
        }

        public String describe() {
            // The item's title is requested with a null context.
            return String.format(Locale.ROOT, "UserSelectedEntity(id=%s, type=%d, name=%s, order=%d, timestamp=%d)", itemId, itemType, item.getTitle(null), order, timestamp);
        }
    }

    private UserSelectedEntity(GDAOUserSelectedEntity dbUserSelectedEntity) {
        mDbUserSelectedEntity = dbUserSelectedEntity;
    }

    public long getId() {
        return mDbUserSelectedEntity.getId();
    }

    public void setId(long id) {
        mDbUserSelectedEntity.setId(id);
    }

    public int getType() {
        return mDbUserSelectedEntity.getType();
    }

    public void setType(int type) {
        mDbUserSelectedEntity.setType(type);
    }

    public int getSubtype() {
        return mDbUserSelectedEntity.getSubtype();
    }

    public long getTimestamp() {
        return mDbUserSelectedEntity.getTimestamp();
    }

    public int getOrder() {
        // Rows with no stored order read as 0.
        Integer nOrd = mDbUserSelectedEntity.getN_ord();
        if (nOrd != null) {
            return nOrd;
        }
        return 0;
    }

    public void setOrder(int order) {
        mDbUserSelectedEntity.setN_ord(order);
    }

    public boolean isRadio() {
        return getType() == TYPE_RADIO;
    }

    public boolean isPodcast() {
        return getType() == TYPE_PODCAST;
    }

    public boolean isRecent() {
        return getSubtype() == SUBTYPE_RECENT;
    }

    public boolean isFavorite() {
        return getSubtype() == SUBTYPE_FAVORITE;
    }

    public UserSelectable getObject(DaoSession session) {
        // The row id is the selected object's own id, so it is looked up in the radio or podcast
        // table by type.
        switch (getType()) {
            case TYPE_RADIO:
                return Radio.get(session, getId());
            case TYPE_PODCAST:
                return Podcast.get(session, getId());
            default:
                // Any type other than radio or podcast throws an Error.
                throw new Error("Unsupported type!");
        }
    }

    //// Query Buidings ////
    ////////////////////////

    private static List<UserSelectedEntity> convertList(List<GDAOUserSelectedEntity> dbUserSelectedEntities) {
        // A null list maps to null, and null rows are dropped.
        if (dbUserSelectedEntities == null) {
            return null;
        }

        List<UserSelectedEntity> ret = new ArrayList<>();

        for (GDAOUserSelectedEntity dbUserSelectedEntity : dbUserSelectedEntities) {
            if (dbUserSelectedEntity != null) {
                ret.add(new UserSelectedEntity(dbUserSelectedEntity));
            }
        }

        return ret;
    }

    public static List<UserSelectedEntity> getAll(DaoSession session, int subtype, int[] types) {
        // The int codes are boxed into an Object array because passing the int array itself to the
        // varargs in() would count as a single value.
        Object[] intObjects = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            intObjects[i] = types[i];
        }

        QueryBuilder<GDAOUserSelectedEntity> qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        qb = qb.where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype));
        qb = qb.where(GDAOUserSelectedEntityDao.Properties.Type.in(intObjects));

        // Favorites sort by order first, highest first, with ties broken by newest timestamp;
        // other subtypes sort by timestamp only.
        if (subtype == SUBTYPE_FAVORITE) {
            qb.orderDesc(GDAOUserSelectedEntityDao.Properties.N_ord);
        }
        qb.orderDesc(GDAOUserSelectedEntityDao.Properties.Timestamp);

        return convertList(qb.list());
    }

    private static void deleteFromBaseTable(DaoSession session, Long id, int type) {
        // Callers delete the selection row before calling this, so the check sees only rows of
        // other subtypes that still refer to the object.
        if (isUserSelectedEntity(session, id, type)) {
            // Do not delete from base table if is on any selected entity subtype
            return;
        }
        // Only podcasts have a base table kept in step here; radios are left untouched.
        if (type == TYPE_PODCAST) {
            Podcast.delete(session, id);
        }
    }

    private static void deleteOlder(Context context, DaoSession session, int type, int subtype, int max) {
        // Lists rows of one type and subtype, newest first, and removes at most one row per call.
        List<UserSelectedEntity> toDelete = getAll(session, subtype, new int[]{type});
        if (toDelete != null && toDelete.size() > max) {
            // Recents are sorted with the most recent first
            UserSelectedEntity lastToDelete = toDelete.get(toDelete.size()-1);
            delete(context, session, lastToDelete.getId(), lastToDelete.getType(), subtype);
        }
    }

    /**
     * Podcasts are copied into their own table so a selected podcast can still be loaded by
     * getObject later.
     */
    private static void addToBaseTable(DaoSession session, UserSelectable obj) {
        if (obj == null) {
            return;
        }

        if (obj instanceof Podcast) {
            Podcast.insertOrReplace(session, (Podcast)obj);
        }
    }

    // Create/Delete ops
    /////////////////////

    public static void deleteAllFavorites(Context context, DaoSession session) {
        deleteAll(context, session, SUBTYPE_FAVORITE);
    }

    public static void deleteAll(Context context, DaoSession session, int subtype) {
        QueryBuilder<GDAOUserSelectedEntity> qb;
        List<GDAOUserSelectedEntity> list;
        DeleteQuery<GDAOUserSelectedEntity> query;

        // Getting list from database for update of base table
        qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        qb.where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype));
        list = qb.list();

        // Deleting selected entities
        query = qb.buildDelete();
        query.executeDeleteWithoutDetachingEntities();

        // Update base table
        for (GDAOUserSelectedEntity dbUserSelectedEntity : list) {
            // Run after the bulk delete, so a podcast is removed only if it has no row left under
            // another subtype.
            deleteFromBaseTable(session, dbUserSelectedEntity.getId(), dbUserSelectedEntity.getType());
        }

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    public static void delete(Context context, DaoSession session, long id, int type, int subtype) {
        // Deleting selected entities
        QueryBuilder<GDAOUserSelectedEntity> qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        // Matches the full id, type and subtype triple, so the same object under the other subtype
        // stays.
        qb.where(
                GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                GDAOUserSelectedEntityDao.Properties.Type.eq(type),
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype));
        DeleteQuery<GDAOUserSelectedEntity> query = qb.buildDelete();
        query.executeDeleteWithoutDetachingEntities();

        // Update base table
        deleteFromBaseTable(session, id, type);

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    public static void delete(Context context, DaoSession session, UserSelectable obj, int subtype) {
        if (obj == null) {
            return;
        }

        // The type code comes from the ordinal of the object's entity type.
        delete(context, session, obj.getObjectId(), obj.getSelectedEntityType().ordinal(), subtype);
    }

    private static int getFavoritesMaxOrder(DaoSession session) {
        int max = 0;
        QueryBuilder<GDAOUserSelectedEntity> qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        // Reads the favorite with the highest order; returns 0 when there are no favorites or that
        // row has no order.
        List<GDAOUserSelectedEntity> list = qb.where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(UserSelectedEntity.SUBTYPE_FAVORITE)
        ).orderDesc(
                GDAOUserSelectedEntityDao.Properties.N_ord
        ).limit(1).list();
        if (!list.isEmpty()) {
            Integer i = list.get(0).getN_ord();
            if (i != null) {
                max = i;
            }
        }
        return max;
    }

    public static void changeFavorites(
            final Context context,
            final DaoSession session,
            final List<Long> deleteIds,
            final List<FavoriteInfo> newFavorites) {

        // Deleting and reinserting run in one transaction, so readers see either the old favorites
        // or the new set.
        session.runInTx(() -> {
            // Delete the favorite ids
            deleteFavorites(session, deleteIds);

            // Then insert the new ones (having also their order)
            AbstractDao<GDAOUserSelectedEntity, Long> selectedEntityDao = session.getGDAOUserSelectedEntityDao();
            for (FavoriteInfo entity : newFavorites) {
                GDAOUserSelectedEntity dbEntity = new GDAOUserSelectedEntity();
                dbEntity.setId(entity.itemId);
                dbEntity.setType(entity.itemType);
                dbEntity.setSubtype(SUBTYPE_FAVORITE);
                dbEntity.setTimestamp(entity.timestamp);
                dbEntity.setN_ord(entity.order);

                // Replaces any existing row with the same key, so resubmitting a favorite updates
                // its order and timestamp.
                selectedEntityDao.insertOrReplace(dbEntity);
            }
        });
        // Sent once, after the transaction, rather than once per row.
        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    private static void deleteFavorites(DaoSession session, List<Long> ids) {
        // Deleting selected entities
        QueryBuilder<GDAOUserSelectedEntity> qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        // Matches only favorites whose id is in the list; the type is not checked.
        qb.where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(UserSelectedEntity.SUBTYPE_FAVORITE),
                GDAOUserSelectedEntityDao.Properties.Id.in(ids));
        // Read before deleting so the base-table cleanup below knows each row's type.
        List<GDAOUserSelectedEntity> toDelete = qb.list();

        // Delete them
        DeleteQuery<GDAOUserSelectedEntity> query = qb.buildDelete();
        query.executeDeleteWithoutDetachingEntities();

        // Update base table
        for (GDAOUserSelectedEntity dbUserSelectedEntity : toDelete) {
            deleteFromBaseTable(session, dbUserSelectedEntity.getId(), dbUserSelectedEntity.getType());
        }
    }

    public static boolean isUserSelectedEntity(DaoSession session, UserSelectable obj, int subtype) {
        if (obj == null) {
            return false;
        }

        return isUserSelectedEntity(session, obj.getObjectId(), obj.getSelectedEntityType().ordinal(), subtype);
    }

    public static boolean isUserSelectedEntity(DaoSession session, long id, int type, int subtype) {
        QueryBuilder<GDAOUserSelectedEntity> qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        qb.where(
                GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                GDAOUserSelectedEntityDao.Properties.Type.eq(type),
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype));
        // True when at least one row matches.
        return qb.count() > 0;
    }

    /**
     * Ignores subtype, so it is true while the object is either a favorite or a recent.
     */
    public static boolean isUserSelectedEntity(DaoSession session, long id, int type) {
        QueryBuilder<GDAOUserSelectedEntity> qb = session.getGDAOUserSelectedEntityDao().queryBuilder();
        qb.where(
                GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                GDAOUserSelectedEntityDao.Properties.Type.eq(type));
        return qb.count() > 0;
    }

    private static void create(
            Context context,
            DaoSession session,
            long id,
            int type,
            int subtype,
            long timestamp,
            int order) {

        GDAOUserSelectedEntity dbUserSelectedEntity = new GDAOUserSelectedEntity();
        dbUserSelectedEntity.setId(id);
        dbUserSelectedEntity.setType(type);
        dbUserSelectedEntity.setSubtype(subtype);
        // A timestamp of 0 is replaced with the current time in seconds.
        dbUserSelectedEntity.setTimestamp(timestamp == 0 ? getCurrentTimeInSeconds() : timestamp);
        dbUserSelectedEntity.setN_ord(order);

        // Insert-or-replace lets a repeated create refresh the timestamp and order of an existing
        // row instead of failing.
        session.insertOrReplace(dbUserSelectedEntity);

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    /**
     * Create a new "user selected entity", if it doesn't exist yet, or
     * modifies the timestamp and the order (and replaces the old one)
     */
    private static void create(Context context, DaoSession session, UserSelectable obj, int subtype, long timestamp, int order) {
        if (obj == null) {
            return;
        }

        create(context, session, obj.getObjectId(), obj.getSelectedEntityType().ordinal(), subtype, timestamp, order);

        // Runs after the selection row is written; only podcasts are stored here.
        addToBaseTable(session, obj);
    }

    /**
     * Add a Recent
     */
    public static void createRecent(
            Context context,
            DaoSession session,
            UserSelectable obj) {

        create(context, session, obj, SUBTYPE_RECENT, getCurrentTimeInSeconds(), 0);

        // After adding, trims recents of this type so that at most nine are kept.
        deleteOlder(context, session, obj.getSelectedEntityType().ordinal(), SUBTYPE_RECENT, 9);
    }

    /**
     * Add a Favorite at the end of the favorites order
     */
    public static void createFavoriteAndSync(Context context, DaoSession session, UserSelectable obj) {
        // Order is one above the current maximum; with existing orders 1, 2 and 5 the new favorite
        // gets 6, which getAll's descending sort lists first.
        int order = getFavoritesMaxOrder(session) + 1;
        create(context, session, obj, SUBTYPE_FAVORITE, getCurrentTimeInSeconds(), order);
    }

    /**
     * Delete a Favorite
     */
    public static void deleteFavoriteAndSync(Context context, DaoSession session, UserSelectable obj) {
        delete(context, session, obj, SUBTYPE_FAVORITE);
    }


    /**
     * Delete a Recent
     */
    public static void removeRecent(
            Context context,
            DaoSession session,
            UserSelectable obj) {

        delete(context, session, obj, SUBTYPE_RECENT);
    }

    /**
     * @return true if is already a favorite, false otherwise
     */
    public static boolean isFavorite(DaoSession session, UserSelectable obj) {
        return isUserSelectedEntity(session, obj, SUBTYPE_FAVORITE);
    }

    /**
     * @return true if is recent
     */
    public static boolean isRecent(DaoSession session, UserSelectable obj) {
        return isUserSelectedEntity(session, obj, SUBTYPE_RECENT);
    }

    /**
     * Toggle the favorite state of a user selected entity.
     *
     * @return true if it was added as a favorite, false otherwise
     */
    public static boolean toggleAsFavoriteAndSync(Context context, DaoSession session, UserSelectable obj) {
        // Checks the favorite row and then adds or deletes it as a separate step; each branch
        // sends its own update event.
        if (isFavorite(session, obj)) {
            deleteFavoriteAndSync(context, session, obj);
            return false;
        } else {
            createFavoriteAndSync(context, session, obj);
            return true;
        }
    }

    // Static methods
    //////////////////

    private static long getCurrentTimeInSeconds() {
        // Integer division truncates, so 1999 ms becomes 1 second.
        return System.currentTimeMillis() / 1000;
    }
}
