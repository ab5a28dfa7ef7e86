/*
 * Maps GDAOAppUsageEvent objects to the four-column app_usage_event table for greenDAO's
 * AbstractDao. On write, non-null fields are bound to 1-based slots; on read, they come back from
 * a cursor at an offset. After insert, the key is copied from the SQLite row id. Properties,
 * createTable, bindValues and readEntity share one column order.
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
 * DAO for table "app_usage_event".
*/
public class GDAOAppUsageEventDao extends AbstractDao<GDAOAppUsageEvent, Long> {

    public static final String TABLENAME = "app_usage_event";

    /**
     * Properties of entity GDAOAppUsageEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset and the bind slot minus one. Example: Startup, ordinal
         * 3, is read at offset+3 and bound to slot 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Session_id = new Property(1, String.class, "session_id", false, "session_id");
        public final static Property Date = new Property(2, String.class, "date", false, "date");
        public final static Property Startup = new Property(3, Boolean.class, "startup", false, "startup");
    }

    public GDAOAppUsageEventDao(DaoConfig config) {
        super(config);
    }

    public GDAOAppUsageEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is the SQLite row id, assigned on insert when left NULL. session_id has no uniqueness
        // constraint, so many rows may share one value.
        db.execSQL("CREATE TABLE " + constraint + "\"app_usage_event\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"session_id\" TEXT," + // 1: session_id
                "\"date\" TEXT," + // 2: date
                "\"startup\" INTEGER);"); // 3: startup
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_usage_event\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOAppUsageEvent entity) {
        // Clearing first keeps values from a previous entity out of slots whose field is now null
        // and therefore skipped.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String session_id = entity.getSession_id();
        if (session_id != null) {
            stmt.bindString(2, session_id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }

        Boolean startup = entity.getStartup();
        if (startup != null) {
            // true becomes 1 and false 0, while null leaves the column NULL.
            stmt.bindLong(4, startup ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOAppUsageEvent entity) {
        // Mirrors the DatabaseStatement overload for SQLiteStatement; the two must stay in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String session_id = entity.getSession_id();
        if (session_id != null) {
            stmt.bindString(2, session_id);
        }

        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }

        Boolean startup = entity.getStartup();
        if (startup != null) {
            stmt.bindLong(4, startup ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOAppUsageEvent readEntity(Cursor cursor, int offset) {
        // With offset 0, startup is read from column 3. Any non-zero value reads as true, and NULL
        // stays null.
        GDAOAppUsageEvent entity = new GDAOAppUsageEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // session_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // startup
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOAppUsageEvent entity, int offset) {
        // Overwrites every field of the given object, including with null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSession_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartup(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOAppUsageEvent entity, long rowId) {
        // Stores the inserted row id in the entity so getKey and hasKey see it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOAppUsageEvent entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOAppUsageEvent entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that this entity can be updated.
        return true;
    }
}
