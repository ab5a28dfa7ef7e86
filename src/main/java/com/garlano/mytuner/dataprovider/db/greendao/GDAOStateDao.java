/*
 * Maps GDAOState objects to the state table for greenDAO's AbstractDao, which drives these
 * overrides for insert, load and update. id, name and country are cursor columns offset+0..2,
 * statement parameters 1..3 and Property ordinals 0..2 everywhere. Any column change therefore
 * touches createTable, both bindValues, both readEntity and Properties at once. id is the key: a
 * null id is filled by SQLite on insert and copied back in updateKeyAfterInsert.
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
 * DAO for table "state".
*/
public class GDAOStateDao extends AbstractDao<GDAOState, Long> {

    public static final String TABLENAME = "state";

    /**
     * Properties of entity GDAOState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        /**
         * country is stored as a plain integer column; no join or relation to another entity is
         * declared for it here.
         */
        public final static Property Country = new Property(2, Long.class, "country", false, "country");
    }

    public GDAOStateDao(DaoConfig config) {
        super(config);
    }

    public GDAOStateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true, calling this on an existing table does nothing, leaving its rows
        // and schema as they are.
        db.execSQL("CREATE TABLE " + constraint + "\"state\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"country\" INTEGER);"); // 2: country
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"state\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOState entity) {
        // The statement may still hold the last entity's values, so bindings are cleared before a
        // null name or country is skipped.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(3, country);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOState entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(3, country);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key without the rest of the row, from the same offset+0 column that readEntity
        // uses for id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOState readEntity(Cursor cursor, int offset) {
        GDAOState entity = new GDAOState( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // country
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOState entity, int offset) {
        // Overwrites all three fields of an existing object, so a NULL column clears a value the
        // object held before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCountry(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOState entity, long rowId) {
        // Keeps the object and its row in step: after insert, the object's id equals the rowid
        // SQLite assigned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOState entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOState entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
