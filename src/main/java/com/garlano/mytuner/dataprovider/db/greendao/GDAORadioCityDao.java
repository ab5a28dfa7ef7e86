/*
 * Stores GDAORadioCity rows in radios_cities through greenDAO's AbstractDao and serves the query
 * behind GDAORadio.getGDAORadioCityList. Besides the usual schema, binding and cursor mapping, it
 * keeps the DaoSession from its two-argument constructor. It hands that session to every entity it
 * attaches, which is what lets GDAORadioCity.getCityObject load its GDAOCity. The relation query
 * that selects rows by radio id is built once on first use, then reused on each thread with a
 * fresh parameter.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "radios_cities".
*/
public class GDAORadioCityDao extends AbstractDao<GDAORadioCity, Long> {

    /**
     * Matches the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "radios_cities";

    /**
     * Properties of entity GDAORadioCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        /**
         * Ordinal 2, so it is bound at index 3 and read at offset + 2; this column holds the id
         * that GDAORadioCity.getCityObject loads.
         */
        public final static Property City = new Property(2, Long.class, "city", false, "city");
        public final static Property Frequency = new Property(3, String.class, "frequency", false, "frequency");
    }

    /**
     * Null when the one-argument constructor is used; attached entities then get no session, and
     * their city lookup throws DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built on first use in _queryGDAORadio_GDAORadioCityList and shared by all threads
     * afterwards.
     */
    private Query<GDAORadioCity> gDAORadio_GDAORadioCityListQuery;

    public GDAORadioCityDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // radio and city are plain INTEGER columns with no foreign key clause, so the database
        // does not check that the ids they hold exist.
        db.execSQL("CREATE TABLE " + constraint + "\"radios_cities\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"radio\" INTEGER," + // 1: radio
                "\"city\" INTEGER," + // 2: city
                "\"frequency\" TEXT);"); // 3: frequency
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios_cities\"";
        db.execSQL(sql);
    }

    /**
     * clearBindings runs first so a null radio, city or frequency is written as SQL NULL rather
     * than a value left from the previous entity.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAORadioCity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long city = entity.getCity();
        if (city != null) {
            stmt.bindLong(3, city);
        }

        String frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(4, frequency);
        }
    }

    /**
     * Keep in step with the DatabaseStatement overload; indexes 1 to 4 follow the column order of
     * createTable.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAORadioCity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long city = entity.getCity();
        if (city != null) {
            stmt.bindLong(3, city);
        }

        String frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(4, frequency);
        }
    }

    /**
     * The base bookkeeping runs before the session is set; without __setDaoSession a loaded entity
     * would stay detached and could not resolve its city.
     */
    @Override
    protected final void attachEntity(GDAORadioCity entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Reads columns offset to offset + 3, so with offset 0 the frequency comes from column 3.
     */
    @Override
    public GDAORadioCity readEntity(Cursor cursor, int offset) {
        GDAORadioCity entity = new GDAORadioCity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // city
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // frequency
        );
        return entity;
    }

    /**
     * Overwrites all four fields; if the city changes, the entity's next getCityObject call
     * reloads.
     */
    @Override
    public void readEntity(Cursor cursor, GDAORadioCity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCity(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFrequency(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    /**
     * Copies SQLite's row id, for example 42, into the entity and returns it as the key.
     */
    @Override
    protected final Long updateKeyAfterInsert(GDAORadioCity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAORadioCity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAORadioCity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "GDAORadioCityList" to-many relationship of GDAORadio. */
    public List<GDAORadioCity> _queryGDAORadio_GDAORadioCityList(Long radio) {
        // The lock covers only the one-time build, so two threads cannot both create the shared
        // query.
        synchronized (this) {
            if (gDAORadio_GDAORadioCityListQuery == null) {
                QueryBuilder<GDAORadioCity> queryBuilder = queryBuilder();
                // eq(null) only reserves the parameter slot; the real radio id is set as parameter
                // 0 on each call below.
                queryBuilder.where(Properties.Radio.eq(null));
                gDAORadio_GDAORadioCityListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter here does
        // not disturb the same query running on another thread.
        Query<GDAORadioCity> query = gDAORadio_GDAORadioCityListQuery.forCurrentThread();
        query.setParameter(0, radio);
        // Returns every row whose radio column equals the given id; an id with no matching rows
        // gives an empty list.
        return query.list();
    }
}
