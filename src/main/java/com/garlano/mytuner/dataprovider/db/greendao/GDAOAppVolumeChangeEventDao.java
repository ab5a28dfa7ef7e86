/*
 * Maps GDAOAppVolumeChangeEvent objects to and from the app_volume_change_event table for
 * greenDAO's AbstractDao, which calls every method here. On writes, bindValues copies the four
 * fields into 1-based statement parameters. On reads, readKey and readEntity take the same four
 * columns from a cursor, starting at a given offset. After an insert, updateKeyAfterInsert puts
 * the new row id on the object. Properties, createTable, bindValues and readEntity must all keep
 * the same column order.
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
 * DAO for table "app_volume_change_event".
*/
public class GDAOAppVolumeChangeEventDao extends AbstractDao<GDAOAppVolumeChangeEvent, Long> {

    public static final String TABLENAME = "app_volume_change_event";

    /**
     * Properties of entity GDAOAppVolumeChangeEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, the Java type, the field name, whether it is the
         * primary key, and the column name; the ordinal equals the cursor offset that readEntity
         * uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Start_date = new Property(1, String.class, "start_date", false, "start_date");
        public final static Property Start_volume = new Property(2, Float.class, "start_volume", false, "start_volume");
        public final static Property End_volume = new Property(3, Float.class, "end_volume", false, "end_volume");
    }

    public GDAOAppVolumeChangeEventDao(DaoConfig config) {
        super(config);
    }

    public GDAOAppVolumeChangeEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes id an alias for SQLite's rowid, so inserting with a null id
        // lets SQLite pick the id.
        db.execSQL("CREATE TABLE " + constraint + "\"app_volume_change_event\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"start_date\" TEXT," + // 1: start_date
                "\"start_volume\" REAL," + // 2: start_volume
                "\"end_volume\" REAL);"); // 3: end_volume
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_volume_change_event\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOAppVolumeChangeEvent entity) {
        // The statement is reused across entities, so old values are cleared first; any field
        // skipped below then stays unbound and is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(2, start_date);
        }

        Float start_volume = entity.getStart_volume();
        if (start_volume != null) {
            // The Float is widened to double for the REAL column, and readEntity narrows it back
            // with getFloat, so 0.5f is stored and read back as 0.5f.
            stmt.bindDouble(3, start_volume);
        }

        Float end_volume = entity.getEnd_volume();
        if (end_volume != null) {
            stmt.bindDouble(4, end_volume);
        }
    }

    /**
     * Does the same binding as the DatabaseStatement overload, but on a raw Android statement;
     * both must change together or the two write paths store different rows.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOAppVolumeChangeEvent entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(2, start_date);
        }

        Float start_volume = entity.getStart_volume();
        if (start_volume != null) {
            stmt.bindDouble(3, start_volume);
        }

        Float end_volume = entity.getEnd_volume();
        if (end_volume != null) {
            stmt.bindDouble(4, end_volume);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 of this entity holds the key; a NULL there yields null instead of being passed
        // to getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOAppVolumeChangeEvent readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor: 0 for a plain row, or
        // higher when other columns come first.
        GDAOAppVolumeChangeEvent entity = new GDAOAppVolumeChangeEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // start_date
            cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2), // start_volume
            cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3) // end_volume
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOAppVolumeChangeEvent entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStart_date(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStart_volume(cursor.isNull(offset + 2) ? null : cursor.getFloat(offset + 2));
        entity.setEnd_volume(cursor.isNull(offset + 3) ? null : cursor.getFloat(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOAppVolumeChangeEvent entity, long rowId) {
        // rowId comes from the insert; for example, a row inserted with a null id that gets row 7
        // leaves the object with id 7 and returns 7 as its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOAppVolumeChangeEvent entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOAppVolumeChangeEvent entity) {
        // Unlike getKey, this dereferences entity, so entity must not be null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
