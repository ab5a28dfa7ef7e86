/*
 * Maps GDAOSettings pairs to the settings table through greenDAO's AbstractDao. Unlike the
 * numeric-key tables, the key here is the TEXT column key, so the DAO is typed on String and the
 * caller must supply the key before inserting. Columns key and value sit at cursor columns
 * offset+0..1 and statement parameters 1..2 in every method.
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
 * DAO for table "settings".
*/
public class GDAOSettingsDao extends AbstractDao<GDAOSettings, String> {

    public static final String TABLENAME = "settings";

    /**
     * Properties of entity GDAOSettings.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Key = new Property(0, String.class, "key", true, "key");
        public final static Property Value = new Property(1, String.class, "value", false, "value");
    }

    public GDAOSettingsDao(DaoConfig config) {
        super(config);
    }

    public GDAOSettingsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // key is TEXT PRIMARY KEY and not a rowid alias, so a plain insert of a key that already
        // exists violates the constraint instead of adding a row.
        db.execSQL("CREATE TABLE " + constraint + "\"settings\" (" + //
                "\"key\" TEXT PRIMARY KEY," + // 0: key
                "\"value\" TEXT);"); // 1: value
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"settings\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOSettings entity) {
        // Clearing first keeps a null value from inheriting the previous binding on this reused
        // statement; a null key is likewise left unbound and goes in as NULL.
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOSettings entity) {
        stmt.clearBindings();

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public GDAOSettings readEntity(Cursor cursor, int offset) {
        GDAOSettings entity = new GDAOSettings( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // value
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOSettings entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }

    @Override
    protected final String updateKeyAfterInsert(GDAOSettings entity, long rowId) {
        // rowId is ignored because the key is the text already on the entity, so the object is
        // left unchanged and keeps its own key.
        return entity.getKey();
    }

    @Override
    public String getKey(GDAOSettings entity) {
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOSettings entity) {
        // A settings object counts as keyed whenever its key string is set, even if no row with
        // that key exists yet.
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
