/*
 * Maps GDAOCity objects to the city table for greenDAO's AbstractDao. It also keeps the
 * DaoSession, so every city it attaches can resolve its country and state. bindValues writes six
 * fields to 1-based parameters, readEntity reads them back from a cursor at a given offset, and
 * updateKeyAfterInsert stores the new row id. Property ordinals, CREATE TABLE columns, binding
 * indexes and cursor offsets must all keep the same order.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "city".
*/
public class GDAOCityDao extends AbstractDao<GDAOCity, Long> {

    public static final String TABLENAME = "city";

    /**
     * Properties of entity GDAOCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property Latitude = new Property(2, Float.class, "latitude", false, "latitude");
        public final static Property Longitude = new Property(3, Float.class, "longitude", false, "longitude");
        /**
         * State and Country are stored as plain INTEGER ids; GDAOCity turns them into objects
         * through the session.
         */
        public final static Property State = new Property(4, Long.class, "state", false, "state");
        public final static Property Country = new Property(5, Long.class, "country", false, "country");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and cities attached by this DAO then cannot resolve their relations.
     */
    private DaoSession daoSession;

    public GDAOCityDao(DaoConfig config) {
        super(config);
    }

    public GDAOCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is INTEGER PRIMARY KEY, an alias for SQLite's rowid, so a city inserted with a null
        // id gets an id chosen by SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"city\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"latitude\" REAL," + // 2: latitude
                "\"longitude\" REAL," + // 3: longitude
                "\"state\" INTEGER," + // 4: state
                "\"country\" INTEGER);"); // 5: country
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"city\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOCity entity) {
        // The statement is reused, so it is cleared first; a null field is simply left unbound and
        // written as NULL, for example a city without a latitude.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Float latitude = entity.getLatitude();
        if (latitude != null) {
            // The Float latitude is widened to double for the REAL column and narrowed back by
            // getFloat on read, so it only ever carries float precision.
            stmt.bindDouble(3, latitude);
        }

        Float longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(4, longitude);
        }

        Long state = entity.getState();
        if (state != null) {
            // Relation keys are bound as longs; a null state leaves parameter 5 unbound, so the
            // column is NULL.
            stmt.bindLong(5, state);
        }

        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(6, country);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload for a raw Android statement; the two must stay
     * identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOCity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Float latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(3, latitude);
        }

        Float longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(4, longitude);
        }

        Long state = entity.getState();
        if (state != null) {
            stmt.bindLong(5, state);
        }

        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(6, country);
        }
    }

    @Override
    protected final void attachEntity(GDAOCity entity) {
        // The superclass step runs first, then the session is passed on, so the city's
        // getCountryObject and getStateObject can load through it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOCity readEntity(Cursor cursor, int offset) {
        // offset is the index of the id column in the cursor, and the other five columns follow
        // it; for example, offset 0 reads columns 0 to 5.
        GDAOCity entity = new GDAOCity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2), // latitude
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3), // longitude
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // state
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // country
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOCity entity, int offset) {
        // Overwrites every field of an existing city. If state or country changes here, the cached
        // relation objects reload on their next access, because their resolved keys no longer
        // match.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLatitude(cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2));
        entity.setLongitude(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
        entity.setState(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setCountry(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOCity entity, long rowId) {
        // Copies the row id SQLite assigned onto the city (for example, rowId 12 sets id 12), so
        // later updates and deletes target that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOCity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOCity entity) {
        // Needs a non-null entity, unlike getKey, which returns null for null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
