/*
 * Wraps a greenDAO radio row as a playable, user-selectable station and gathers the static queries
 * that list radios by country, state, curated list, genre, id or distance. Queries use greenDAO
 * query builders or, in getClosest, raw SQL on the session's database, and turn rows into Radio
 * objects through convertList or the private constructors. Most listing queries skip hidden radios
 * and order by the ord column. An optional custom subtitle, set only by getClosest, overrides the
 * frequency text in getSubTitle. Equality and hashing use only the radio id, which lets getClosest
 * drop repeated radios.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetailDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.greenrobot.greendao.query.Join;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class Radio extends Playable implements UserSelectable {
    private final GDAORadio mDbRadio;
    /**
     * Null or empty means getSubTitle falls back to the radio's frequency description.
     */
    private final String mCustomSubtitle;

    private Radio(GDAORadio radio) {
        this(radio, null);
    }

    private Radio(GDAORadio radio, String customSubtitle) {
        mDbRadio = radio;
        mCustomSubtitle = customSubtitle;
    }

    public long getId() {
        return mDbRadio.getId();
    }

    public long getCountry() {
        return mDbRadio.getCountry();
    }

    public long getOrd() {
        return mDbRadio.getOrd();
    }

    public String getName() {
        return mDbRadio.getName();
    }

    private String getImageUrl() {
        return mDbRadio.getImage_url();
    }

    public boolean getHidden() {
        return mDbRadio.getHidden();
    }

    public boolean getHasMetadata() {
        return mDbRadio.getHas_metadata();
    }

    public boolean getIgnoreMetadata() {
        return mDbRadio.getIgnore_metadata();
    }

    public String getGeolocationCodes() {
        return mDbRadio.getGeolocation_codes();
    }

    @NonNull
    public String getAppLinkRegionalSlug() {
        // Never returns null: a missing slug becomes the empty string.
        String appLinkRegionalSlug = mDbRadio.getRegional_slug();
        return appLinkRegionalSlug != null
                ? appLinkRegionalSlug
                : "";
    }

    public boolean isStatusUnavailable() {
        // Matches the status text exactly, so any other casing is not treated as unavailable.
        return mDbRadio.getStatus().equals("UNAVAILABLE");
    }

    @Override
    public List<StreamWrapper> getUrls() {
        String obfuscatedString;

        // The reset makes greenDAO reload the stream list from the database on the next get,
        // instead of returning a list it cached earlier.
        mDbRadio.resetGDAOStreamList();
        List<GDAOStream> streams = mDbRadio.getGDAOStreamList();
        List<StreamWrapper> result = new ArrayList<>();
        if (streams != null) {
            // Each stream's base URL is parsed, its ordered parameters are appended as query
            // parameters in iteration order, and the result is paired with the stream id; a null
            // list yields an empty result.
            for (GDAOStream stream : streams) {
                obfuscatedString = stream.deObfuscate();
                Uri.Builder uriBuilder = Uri.parse(obfuscatedString).buildUpon();
                for (Map.Entry<String, String> orderedParams : stream.getOrderedParamsJson()) {
                    uriBuilder.appendQueryParameter(orderedParams.getKey(), orderedParams.getValue());
                }

                URLWrapper url = new URLWrapper(uriBuilder.build().toString());
                result.add(new StreamWrapper(stream.getId(), url));
            }
        }

        return result;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @NonNull
    @Override
    public String getTitle() {
        return getName();
    }

    @NonNull
    @Override
    public String getSubTitle(@Nullable UserLocation userLocation) {
        // A non-empty custom subtitle wins; otherwise the frequency description for the given
        // location is used.
        return (mCustomSubtitle == null || mCustomSubtitle.isEmpty())
                ? (mDbRadio != null ? mDbRadio.getFrequencyDescription(userLocation) : "")
                : mCustomSubtitle;
    }

    @NonNull
    @Override
    public String getImageURL() {
        String imageURL = getImageUrl();

        // Swaps every /radios/ segment for /tvos_radios/; a null image URL gives the empty string.
        return imageURL != null ? imageURL.replace("/radios/", "/tvos_radios/") : "";
    }

    @NonNull
    @Override
    public UserSelectedEntity.MediaType getSelectedEntityType() {
        return UserSelectedEntity.MediaType.RADIO;
    }

    @Override
    public boolean equals(Object obj) {
        // Two Radio objects are equal when their ids match, whatever their subtitles; getClosest's
        // LinkedHashSet relies on this and on hashCode.
        return obj instanceof Radio
                && this.getId() == ((Radio) obj).getId();
    }

    @Override
    public int hashCode() {
        return ((Long) getId()).hashCode();
    }


    /**
     * Returns null for null input and skips null rows.
     */
    private static List<Radio> convertList(List<GDAORadio> toConvertList) {
        if (toConvertList == null) return null;
        List<Radio> resultList = new ArrayList<>();
        for (GDAORadio gdaoRadio : toConvertList) {
            if (gdaoRadio != null) {
                resultList.add(new Radio(gdaoRadio));
            }
        }

        return resultList;
    }

    /**
     * Keeps the caller's id order. Ids with no row are skipped, and a repeated id yields the same
     * radio again, e.g. ids [5, 3, 5] with all present give three entries.
     */
    public static List<Radio> getAllForIdsSorted(DaoSession session, List<Long> ids) {
        HashMap<Long, Radio> radioMap = Radio.getAllForIds(session, ids);
        List<Radio> radios = new ArrayList<>(radioMap.size());
        for (long id : ids) {
            Radio radio = radioMap.get(id);
            if (radio != null) {
                radios.add(radio);
            }
        }

        return radios;
    }

    public static HashMap<Long, Radio> getAllForIds(DaoSession session, List<Long> ids) {
        HashMap<Long, Radio> resultsMap = new HashMap<>();
        // Queries in batches of 100 ids to keep each IN list bounded, e.g. 250 ids run as 0-99,
        // 100-199 and 200-249. Hidden radios are included.
        for (int i = 0; i < ids.size(); i += 100) {
            List<Long> idsBatch = ids.subList(i, Math.min(i + 100, ids.size()));

            List<GDAORadio> radio = session.getGDAORadioDao().queryBuilder()
                    .where(GDAORadioDao.Properties.Id.in(idsBatch))
                    .list();

            for (GDAORadio r : radio) {
                if (r != null) {
                    resultsMap.put(r.getId(), new Radio(r));
                }
            }
        }

        return resultsMap;
    }

    @Nullable
    public static Radio get(DaoSession session, long radioId) {
        GDAORadio radio = session.getGDAORadioDao().loadByRowId(radioId);
        return radio != null ? new Radio(radio) : null;
    }

    @Nullable
    public static Radio getBySlug(DaoSession session, @NonNull String slug) {
        // limit(1) keeps unique() from seeing more than one row when several radios share a slug;
        // with no ordering, which one comes back is up to the database.
        GDAORadio radio = session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Regional_slug.eq(slug))
                .limit(1)
                .unique();
        return radio != null ? new Radio(radio) : null;
    }


    public static List<Radio> getAll(DaoSession session) {
        List<GDAORadio> dbRadios =
                session.getGDAORadioDao().queryBuilder()
                        .where(GDAORadioDao.Properties.Hidden.eq(false))
                        .orderAsc(GDAORadioDao.Properties.Ord)
                        .list();

        return convertList(dbRadios);
    }

    public static List<Radio> getTopForCountry(DaoSession daoSession, long countryId, int limit) {
        QueryBuilder<GDAORadio> qb =
                daoSession.getGDAORadioDao().queryBuilder()
                    .where(GDAORadioDao.Properties.Country.eq(countryId))
                    .where(GDAORadioDao.Properties.Hidden.eq(false))
                    .orderAsc(GDAORadioDao.Properties.Ord);
        // -1 means no limit; any other value, including 0, is applied.
        if (limit != -1) {
            qb.limit(limit);
        }

        return convertList(qb.list());
    }

    /**
     * Falls back to the country's top list when the country doesn't use states, there is no
     * location, no city is found, or the nearest city lies in another country, e.g. for a user
     * just across a border.
     */
    public static List<Radio> getTopForNearestState(DaoSession session, long countryId, @Nullable UserLocation userLocation, int limit) {
        Country country = Country.getById(session, countryId);
        if (country == null || !country.getUseStates() || userLocation == null) {
            return getTopForCountry(session, countryId, limit);
        }

        City closestCity = City.getClosest(session, userLocation);
        if (closestCity == null || closestCity.getCountry() != countryId) {
            return getTopForCountry(session, countryId, limit);
        }

        return getAllForState(session, closestCity.getState(), limit);
    }

    public static List<Radio> getTop(DaoSession session, int limit) {
        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord)
                .limit(limit);

        return convertList(qb.list());
    }

    public static List<Radio> getAllForState(DaoSession daoSession, long stateId, int limit) {
        // distinct() is needed because the joins yield one row per linked city, and a radio linked
        // to two cities of the same state would otherwise appear twice.
        QueryBuilder<GDAORadio> qb = daoSession.getGDAORadioDao().queryBuilder().distinct();

        qb.where(GDAORadioDao.Properties.Hidden.eq(false))
                .orderAsc(GDAORadioDao.Properties.Ord);
        if (limit != -1) {
            qb.limit(limit);
        }
        // Joins radio to the radio-city link table on its radio column, then joins that to city on
        // its id, keeping only cities whose state is stateId.
        Join radiosCitiesJoin = qb.join(GDAORadioCity.class, GDAORadioCityDao.Properties.Radio);

        qb.join(radiosCitiesJoin, GDAORadioCityDao.Properties.City, GDAOCity.class,
                        GDAOCityDao.Properties.Id)
                .where(GDAOCityDao.Properties.State.eq(stateId));

        return convertList(qb.list());
    }

    public static List<Radio> getAllForRadioList(DaoSession session, long radioListId, int limit) {
        // A first pass maps each radio id in the list to its rank, read from the list-detail rows.
        LongSparseArray<Long> radioListDetailMap = new LongSparseArray<>();
        ListIterator<GDAORadioListDetail> rlListIt =
                session.getGDAORadioListDetailDao().queryBuilder()
                .where(GDAORadioListDetailDao.Properties.Radio_list.eq(radioListId))
                .listIterator();
        while (rlListIt.hasNext()) {
            GDAORadioListDetail rlDetail = rlListIt.next();
            radioListDetailMap.put(rlDetail.getRadio(), rlDetail.getRank());
        }

        QueryBuilder<GDAORadio> qb = session.getGDAORadioDao().queryBuilder();
        Join<GDAORadio, GDAORadioListDetail> radiosCitiesJoin = qb.join(GDAORadioDao.Properties.Id, GDAORadioListDetail.class, GDAORadioListDetailDao.Properties.Radio);
        radiosCitiesJoin
                .where(GDAORadioListDetailDao.Properties.Radio_list.eq(radioListId));
        // Orders by list rank so the limit keeps the top-ranked radios.
        qb.orderRaw(radiosCitiesJoin.getTablePrefix() + "." + GDAORadioListDetailDao.Properties.Rank.columnName + " ASC");
        // Here any non-negative limit applies, so 0 gives an empty list; a negative value means no
        // limit.
        if (limit >= 0) {
            qb.limit(limit);
        }

        ListIterator<GDAORadio> radioListIt = qb.listIterator();
        List<Radio> radioList = new ArrayList<>();
        while (radioListIt.hasNext()) {
            GDAORadio radio = radioListIt.next();
            // Overwrites the in-memory ord with the list rank so that the final sort follows the
            // list; the entity is not saved here. Hidden radios are dropped after the SQL limit,
            // so fewer than limit may come back.
            radio.setOrd(radioListDetailMap.get(radio.getId()));
            if (radio.getHidden().equals(Boolean.FALSE)) {
                radioList.add(new Radio(radio));
            }
        }

        // Sorting happens in memory by rank as well, following the overridden ord.
        Collections.sort(radioList, (rad1, rad2) -> Long.compare(rad1.getOrd(), rad2.getOrd()));
        return radioList;
    }

    @Nullable
    public static Radio searchRadio(DaoSession session, @NonNull String query, @NonNull Country country) {
        if (session == null) return null;

        QueryBuilder<GDAORadio> qb =
                session.getGDAORadioDao().queryBuilder()
                        .orderAsc(GDAORadioDao.Properties.Ord)
                        .limit(1);

        // Each whitespace-separated word, with apostrophes removed, becomes a LIKE '%word%'
        // condition, and successive where calls are ANDed. For example, "jazz fm" needs both
        // "jazz" and "fm" in the name, within the given country. The match with the lowest ord
        // wins.
        String[] queryParts = query.split("\\s+");
        for (String queryPart : queryParts) {
            queryPart = queryPart.replace("'", "");
            queryPart = String.format("%%%s%%", queryPart);
            qb.where(
                    GDAORadioDao.Properties.Country.eq(country.getId()),
                    GDAORadioDao.Properties.Name.like(queryPart));
        }

        List<Radio> searchList = convertList(qb.list());
        return searchList.isEmpty() ? null : searchList.get(0);
    }

    public static long countForRadioList(DaoSession session, long radioListId) {
        // Counts the non-hidden radios joined to the list's detail rows, without loading them.
        QueryBuilder<GDAORadio> qb =
                session.getGDAORadioDao().queryBuilder()
                    .where(GDAORadioDao.Properties.Hidden.eq(false));
        Join<GDAORadio, GDAORadioListDetail> radiosCitiesJoin = qb.join(GDAORadioDao.Properties.Id, GDAORadioListDetail.class, GDAORadioListDetailDao.Properties.Radio);
        radiosCitiesJoin
                .where(GDAORadioListDetailDao.Properties.Radio_list.eq(radioListId));

        return qb.count();
    }

    public static List<Radio> getRelated(DaoSession session, long radioId, long countryId, int qtyLimit) {
        // Collects every genre of the source radio, then finds other visible radios in the same
        // country that share any of them. distinct() collapses radios sharing several genres, and
        // the ones with the lowest ord fill qtyLimit.
        List<GDAORadioGenre> radioGenres =
                session.getGDAORadioGenreDao().queryBuilder()
                    .where(GDAORadioGenreDao.Properties.Radio.eq(radioId))
                    .list();

        List<Long> genreIds = new ArrayList<>();
        for (GDAORadioGenre radioGenre : radioGenres) {
            genreIds.add(radioGenre.getGenre());
        }

        QueryBuilder<GDAORadio> qb =
                session.getGDAORadioDao().queryBuilder().distinct()
                        .where(GDAORadioDao.Properties.Hidden.eq(false))
                        .where(GDAORadioDao.Properties.Id.notEq(radioId))
                        .where(GDAORadioDao.Properties.Country.eq(countryId))
                        .orderAsc(GDAORadioDao.Properties.Ord)
                        .limit(qtyLimit);
        Join<GDAORadio, GDAORadioGenre> join = qb.join(GDAORadioDao.Properties.Id, GDAORadioGenre.class, GDAORadioGenreDao.Properties.Radio);
        join.where(GDAORadioGenreDao.Properties.Genre.in(genreIds));

        return Radio.convertList(qb.list());
    }

    public static List<Radio> getClosest(DaoSession session, @NonNull UserLocation userLocation, int limit) {
        double latitude = userLocation.getLatitude();
        double longitude = userLocation.getLongitude();

        // A ±20° bounding box prefilters cities before the weighted sort; latitude is clamped to
        // ±90, e.g. latitude 80 gives the range 60 to 90.
        double latitudeDelta = 20d;
        double maxLatitude = Math.min(latitude + latitudeDelta, 90d);
        double minLatitude = Math.max(latitude - latitudeDelta, -90d);

        double longitudeDelta = 20d;
        double maxLongitude = longitude + longitudeDelta;
        // Longitude wraps across 180, e.g. 170 gives max -170; then min exceeds max and the
        // two bounds are joined with OR.
        if (maxLongitude > 180d) maxLongitude -= 360d;
        double minLongitude = longitude - longitudeDelta;
        if (minLongitude < -180d) minLongitude += 360d;

        // Returns one row per radio-city link inside the box, with the city name plus ' - ' and
        // the frequency when one is set, e.g. "Lyon - 101.1". Rows sort by the same cos²-weighted
        // squared distance as City.getClosest, then by ord. LIMIT counts these rows, not distinct
        // radios.
        String query = "SELECT r.id, c.name || CASE WHEN rc.frequency!='' THEN ' - ' || rc.frequency ELSE '' END\n" +
                "FROM radio r\n" +
                "INNER JOIN radios_cities rc ON rc.radio=r.id\n" +
                "INNER JOIN city c ON rc.city=c.id\n" +
                "WHERE NOT r.hidden\n" +
                "    AND c.latitude>?1\n" +
                "    AND c.latitude<?2\n" +
                "    AND (c.longitude>?3\n" +
                "    " + (minLongitude > maxLongitude ? "OR" : "AND") + " c.longitude<?4)\n" +
                "ORDER BY (ABS(?5-c.latitude) * ABS(?5-c.latitude)) + (ABS(?6-c.longitude) * ABS(?6-c.longitude)) * ?7 ASC, r.ord ASC\n" +
                "LIMIT ?8";

        // All values are bound as strings; the numbered ?N parameters let ?5 and ?6 be reused
        // inside the ORDER BY.
        Cursor cr = session.getDatabase().rawQuery(query,
                new String[]{
                        String.valueOf(minLatitude),
                        String.valueOf(maxLatitude),
                        String.valueOf(minLongitude),
                        String.valueOf(maxLongitude),
                        String.valueOf(latitude),
                        String.valueOf(longitude),
                        String.valueOf(Math.pow(Math.cos(Math.toRadians(latitude)), 2)),
                        String.valueOf(limit)
                });

        // Builds the id lookup once and rebinds its first parameter for each row instead of
        // building a new query every time.
        Query<GDAORadio> qb = session.getGDAORadioDao().queryBuilder()
                .where(GDAORadioDao.Properties.Id.eq(0))
                .build();

        // On an empty cursor isAfterLast is true at once, so the loop is skipped and an empty list
        // is returned.
        cr.moveToFirst();

        // Keeps the first, nearest occurrence of each radio with that city's subtitle; later rows
        // for the same id are ignored because equality is by id. Because LIMIT counted rows, the
        // result can hold fewer than limit radios.
        Set<Radio> radioSet = new LinkedHashSet<>();
        while (!cr.isAfterLast()) {
            Long radioId = cr.getLong(0);
            String frequency = cr.getString(1);

            qb.setParameter(0, radioId);
            GDAORadio radio = qb.unique();
            if (radio != null) {
                radioSet.add(new Radio(radio, frequency));
            }

            cr.moveToNext();
        }

        cr.close();
        return new ArrayList<>(radioSet);
    }

    @NonNull
    @Override
    public String getMediaID() {
        // Uses the radio id with a "Radio:" prefix, e.g. "Radio:7".
        return "Radio:" + getId();
    }
}
