package com.garlano.mytuner.dataprovider.db.objects.userdata

import android.content.Context

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntity
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntityDao
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers
import com.garlano.mytuner.dataprovider.helpers.EventsHelper

object UserSelectedEntityQueries {

    /**
     * Values written to the Type column; parseMediaType reads back the same 0 and 1 literally, so
     * these must stay in step with it.
     */
    const val DB_TYPE_RADIO: Int = 0
    private const val DB_TYPE_PODCAST: Int = 1

    /**
     * Values written to the Subtype column, chosen by toDB(UserType).
     */
    private const val DB_SUBTYPE_FAVORITE: Int = 0
    private const val DB_SUBTYPE_RECENT: Int = 1

    /**
     * Defaulting mediaTypes to every enum value returns favorites of all kinds; passing an empty
     * list builds an IN clause over no values.
     */
    fun getAllFavorites(
            session: DaoSession,
            mediaTypes: List<UserSelectedEntity.MediaType> = UserSelectedEntity.MediaType.values().toList()
    ): List<UserSelectedEntity> {
        return this.getAll(
            session,
            UserSelectedEntity.UserType.FAVORITE, mediaTypes
        )
    }

    fun getAllRecent(
            session: DaoSession,
            mediaTypes: List<UserSelectedEntity.MediaType> = UserSelectedEntity.MediaType.values().toList()
    ): List<UserSelectedEntity> {
        return this.getAll(
            session,
            UserSelectedEntity.UserType.RECENT, mediaTypes
        )
    }

    /**
     * Builds one ordered query for a subtype and set of media kinds, then maps each row to a
     * domain entity, skipping rows whose radio or podcast can no longer be read, so the result can
     * be shorter than the row count.
     */
    private fun getAll(
        session: DaoSession,
        userType: UserSelectedEntity.UserType, mediaTypes: List<UserSelectedEntity.MediaType>
    ): List<UserSelectedEntity> {
        val dbType = this.toDB(userType)
        val dbMediaTypes = mediaTypes.map { entity -> this.toDB(entity) }.toTypedArray()

        val queryBuilder = session.gdaoUserSelectedEntityDao.queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(dbType))
                .where(GDAOUserSelectedEntityDao.Properties.Type.`in`(*dbMediaTypes))

        // Favorites sort by n_ord first, so with rows (n_ord 3, ts 100) and (n_ord 5, ts 50) the
        // n_ord 5 row comes first; timestamp only breaks ties. Recents sort by timestamp alone,
        // newest first.
        if (dbType == DB_SUBTYPE_FAVORITE) {
            queryBuilder.orderDesc(GDAOUserSelectedEntityDao.Properties.N_ord)
        }
        queryBuilder.orderDesc(GDAOUserSelectedEntityDao.Properties.Timestamp)

        val gdaoList = queryBuilder.list()

        val userSelectedList = mutableListOf<UserSelectedEntity>()
        gdaoList.forEach {
            this.toDomain(it, session, userType)?.let { userSelectedEntity -> userSelectedList.add(userSelectedEntity) }
        }

        return userSelectedList
    }

    /**
     * Returns the newest recent row for the given kinds, or null when there is none or when its
     * media item cannot be loaded.
     */
    fun getFirstRecent(session: DaoSession, mediaTypes: List<UserSelectedEntity.MediaType> = UserSelectedEntity.MediaType.values().toList()): UserSelectedEntity? {
        val dbMediaTypes = mediaTypes.map { entity -> this.toDB(entity) }.toTypedArray()

        val queryBuilder = session.gdaoUserSelectedEntityDao.queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(DB_SUBTYPE_RECENT))
                .where(GDAOUserSelectedEntityDao.Properties.Type.`in`(*dbMediaTypes))
                .orderDesc(GDAOUserSelectedEntityDao.Properties.Timestamp)
                .limit(1)

        // limit(1) ensures unique() sees at most one row.
        val gdaoEntity = queryBuilder.unique()
                ?: return null

        return this.toDomain(gdaoEntity, session, UserSelectedEntity.UserType.RECENT)
    }

    /**
     * A null selectable counts as not favorite without touching the database.
     */
    fun isFavorite(session: DaoSession, selectable: UserSelectable?): Boolean {
        return if (selectable == null) false
        else this.exists(
                session,
                selectable.objectId, selectable.selectedEntityType,
                UserSelectedEntity.UserType.FAVORITE
        )
    }

    fun isRecent(session: DaoSession, selectable: UserSelectable?): Boolean {
        return if (selectable == null) false
        else this.exists(
                session,
                selectable.objectId, selectable.selectedEntityType,
                UserSelectedEntity.UserType.RECENT
        )
    }

    fun deleteAllFavorites(context: Context, session: DaoSession) {
        this.deleteAll(context, session, UserSelectedEntity.UserType.FAVORITE)
    }

    fun deleteAllRecent(context: Context, session: DaoSession) {
        this.deleteAll(context, session, UserSelectedEntity.UserType.RECENT)
    }

    /**
     * Removes only the favorite row; a recent row for the same item is kept, and the podcast copy
     * survives while that row exists.
     */
    fun deleteFavoriteAndSync(context: Context, session: DaoSession, selectable: UserSelectable) {
        this.delete(
                context,
                session,
                selectable.objectId, selectable.selectedEntityType,
                UserSelectedEntity.UserType.FAVORITE
        )
    }

    fun deleteRecentAndSync(context: Context, session: DaoSession, selectable: UserSelectable) {
        this.delete(
                context,
                session,
                selectable.objectId, selectable.selectedEntityType,
                UserSelectedEntity.UserType.RECENT
        )
    }

    /**
     * Runs create before deleteOlder so the new entry is counted; recents are capped per media
     * kind, not across kinds.
     */
    fun createRecentAndSync(context: Context, session: DaoSession, selectable: UserSelectable) {
        // Create it
        this.create(
                context,
                session,
                selectable, UserSelectedEntity.UserType.RECENT, DateTimeHelpers.getCurrentTimeInSeconds(), 0
        )
        // Avoid growing too huge
        this.deleteOlder(
                context,
                session,
                selectable.selectedEntityType, UserSelectedEntity.UserType.RECENT, 9
        )
    }

    /**
     * The new favorite gets the current highest n_ord plus one, so it sorts first in
     * getAllFavorites; the first favorite ever gets 1.
     */
    fun createFavoriteAndSync(context: Context, session: DaoSession, selectable: UserSelectable) {
        this.create(
                context,
                session,
                selectable, UserSelectedEntity.UserType.FAVORITE, DateTimeHelpers.getCurrentTimeInSeconds(),
                this.getFavoritesMaxOrder(session) + 1
        )
    }

    /**
     * Returns the new state: true when the item was just added as a favorite, false when it was
     * removed.
     */
    fun toggleAsFavoriteAndSync(context: Context, session: DaoSession, selectable: UserSelectable): Boolean {
        val isFavorite = this.isFavorite(session, selectable)

        if (isFavorite) {
            this.deleteFavoriteAndSync(context, session, selectable)
        } else {
            this.createFavoriteAndSync(context, session, selectable)
        }

        return !isFavorite
    }

    /**
     * Deletes and inserts run in one transaction so the favorites list is replaced as a unit; the
     * event is sent once, after the transaction.
     */
    fun changeFavoritesAndSync(context: Context, session: DaoSession, deleteIds: List<Long>, newFavorites: List<UserSelectedEntity>) {
        session.runInTx {
            this.deleteFavorites(session, deleteIds)
            newFavorites.forEach {
                val gdaoNewFavorite = GDAOUserSelectedEntity()
                // Rows are written directly with the timestamp and order carried by each entity,
                // so a caller can set the final ordering; addToBaseTable is not called here.
                gdaoNewFavorite.id = it.selectable.objectId
                gdaoNewFavorite.type = this.toDB(it.selectable.selectedEntityType)
                gdaoNewFavorite.subtype = DB_SUBTYPE_FAVORITE
                gdaoNewFavorite.timestamp = it.timestamp
                gdaoNewFavorite.n_ord = it.order

                session.gdaoUserSelectedEntityDao.insertOrReplace(gdaoNewFavorite)
            }
        }

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE")
    }

    /**
     * Matches any subtype, so it answers whether a favorite or a recent row still refers to this
     * item; deleteFromBaseTable relies on that.
     */
    private fun exists(session: DaoSession, selectableID: Long, selectableType: Int): Boolean {
        val qb = session.gdaoUserSelectedEntityDao.queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Id.eq(selectableID), GDAOUserSelectedEntityDao.Properties.Type.eq(selectableType))

        return qb.count() > 0
    }

    /**
     * Matches id, media kind and subtype together, so a recent row does not make an item count as
     * a favorite.
     */
    private fun exists(session: DaoSession, id: Long, mediaType: UserSelectedEntity.MediaType, userType: UserSelectedEntity.UserType): Boolean {
        val dbType = this.toDB(mediaType)
        val dbSubtype = this.toDB(userType)

        val queryBuilder = session.gdaoUserSelectedEntityDao
                .queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                        GDAOUserSelectedEntityDao.Properties.Type.eq(dbType),
                        GDAOUserSelectedEntityDao.Properties.Subtype.eq(dbSubtype))

        return queryBuilder.count() > 0
    }

    /**
     * Every row of the subtype is read before the bulk delete, because the delete returns no rows,
     * and the list is then needed to clean up the podcast table.
     */
    private fun deleteAll(context: Context, session: DaoSession, userType: UserSelectedEntity.UserType) {
        val dbSubtype = this.toDB(userType)

        val qb = session.gdaoUserSelectedEntityDao
                .queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Subtype.eq(dbSubtype))

        val deletedEntities = qb.list()

        qb.buildDelete().executeDeleteWithoutDetachingEntities()

        // Runs after the bulk delete so that exists only sees rows of the other subtype when it
        // decides whether to drop a podcast.
        deletedEntities.forEach {
            this.deleteFromBaseTable(session, it.id.toLong(), it.type.toInt())
        }

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE")
    }

    /**
     * Relies on getAll returning the oldest entry last, which holds for recents because they sort
     * by timestamp only.
     */
    private fun deleteOlder(context: Context, session: DaoSession, mediaType: UserSelectedEntity.MediaType, userType: UserSelectedEntity.UserType, limit: Int) {
        val entities = this.getAll(session, userType, listOf(mediaType))

        if(entities.size > limit) {
            this.delete(context, session, entities[entities.size-1].selectable.objectId, mediaType, userType)
        }
    }

    /**
     * Deletes one row, then drops the podcast copy if nothing else references it, then notifies
     * listeners.
     */
    private fun delete(context: Context, session: DaoSession, id: Long, mediaType: UserSelectedEntity.MediaType, userType: UserSelectedEntity.UserType) {
        val dbType = this.toDB(mediaType)
        val dbSubtype = this.toDB(userType)

        val queryBuilder = session.gdaoUserSelectedEntityDao
                .queryBuilder()
                .where(GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                        GDAOUserSelectedEntityDao.Properties.Type.eq(dbType),
                        GDAOUserSelectedEntityDao.Properties.Subtype.eq(dbSubtype))

        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities()

        deleteFromBaseTable(session, id, dbType)

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE")
    }

    private fun create(context: Context, session: DaoSession, selectable: UserSelectable, userType: UserSelectedEntity.UserType, timestamp: Long, order: Int) {
        val gdaoEntity = GDAOUserSelectedEntity()
        gdaoEntity.id = selectable.objectId
        gdaoEntity.type = this.toDB(selectable.selectedEntityType)
        gdaoEntity.subtype = this.toDB(userType)
        gdaoEntity.timestamp = if (timestamp != 0L) timestamp else DateTimeHelpers.getCurrentTimeInSeconds()
        gdaoEntity.n_ord = order

        session.insertOrReplace(gdaoEntity)
        this.addToBaseTable(session, selectable)

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE")
    }

    /**
     * Reads only the single favorite with the highest n_ord; an empty table or a null n_ord gives
     * 0.
     */
    private fun getFavoritesMaxOrder(session: DaoSession): Int {
        val gdaoFavorites = session.gdaoUserSelectedEntityDao.queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(DB_SUBTYPE_FAVORITE))
                .orderDesc(GDAOUserSelectedEntityDao.Properties.N_ord)
                .limit(1).list()

        return if (gdaoFavorites.isEmpty()) {
            0
        } else {
            val maxOrdered = gdaoFavorites.first()
            maxOrdered.n_ord ?: 0
        }
    }

    /**
     * Matches by id and favorite subtype only, not by media kind, so a radio and a podcast sharing
     * an id are both removed. Callers wrap this in a transaction and send the event themselves.
     */
    private fun deleteFavorites(session: DaoSession, ids: List<Long>) {
        val queryBuilder = session.gdaoUserSelectedEntityDao.queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(DB_SUBTYPE_FAVORITE),
                GDAOUserSelectedEntityDao.Properties.Id.`in`(ids))

        val deletedEntities = queryBuilder.list()
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities()
        deletedEntities.forEach {
            this.deleteFromBaseTable(session, it.id.toLong(), it.type.toInt())
        }
    }

    /**
     * Only podcasts are kept in a separate table by this code; radios are neither added nor
     * removed here.
     */
    private fun deleteFromBaseTable(session: DaoSession, selectableID: Long, selectableType: Int) {
        // Delete it only if no other user entry still references it
        if (!this.exists(session, selectableID, selectableType)) {
            when (selectableType) {
                DB_TYPE_PODCAST -> {
                    Podcast.delete(session, selectableID)
                }
                else -> {}
            }
        }
    }

    /**
     * Mirrors deleteFromBaseTable: only Podcast instances are copied, any other selectable is
     * ignored.
     */
    private fun addToBaseTable(session: DaoSession, selectable: UserSelectable) {
        when (selectable) {
            is Podcast -> {
                Podcast.insertOrReplace(session, selectable)
            }
            else -> {

            }
        }
    }

    /**
     * A null n_ord becomes 0; an unknown stored type throws from parseMediaType and aborts the
     * whole listing.
     */
    private fun toDomain(entity: GDAOUserSelectedEntity, session: DaoSession, userType: UserSelectedEntity.UserType): UserSelectedEntity? {
        val mediaType = this.parseMediaType(entity.type.toInt())

        val selectable = this.readMediaItem(session, entity.id.toLong(), mediaType)
                ?: return null

        return UserSelectedEntity(
                selectable,
                entity.timestamp,
                entity.n_ord ?: 0,
                userType
        )
    }

    private fun readMediaItem(session: DaoSession, entityID: Long, mediaType: UserSelectedEntity.MediaType): UserSelectable? {
        return when (mediaType) {
            UserSelectedEntity.MediaType.RADIO -> Radio.get(session, entityID)
            UserSelectedEntity.MediaType.PODCAST -> Podcast.get(session, entityID)
        }
    }

    /**
     * Any stored type other than 0 or 1 throws a RuntimeException rather than being skipped.
     */
    private fun parseMediaType(dbType: Int): UserSelectedEntity.MediaType = when (dbType) {
        0 -> UserSelectedEntity.MediaType.RADIO
        1 -> UserSelectedEntity.MediaType.PODCAST
        else -> {
            throw RuntimeException("Unsupported media type! (not radio nor podcast)")
        }
    }

    private fun toDB(mediaType: UserSelectedEntity.MediaType): Int = when (mediaType) {
        UserSelectedEntity.MediaType.RADIO    -> DB_TYPE_RADIO
        UserSelectedEntity.MediaType.PODCAST  -> DB_TYPE_PODCAST
    }

    /**
     * Used both for query filters and for writing the subtype of new rows.
     */
    private fun toDB(userType: UserSelectedEntity.UserType): Int = when (userType) {
        UserSelectedEntity.UserType.FAVORITE  -> DB_SUBTYPE_FAVORITE
        UserSelectedEntity.UserType.RECENT    -> DB_SUBTYPE_RECENT
    }
}
