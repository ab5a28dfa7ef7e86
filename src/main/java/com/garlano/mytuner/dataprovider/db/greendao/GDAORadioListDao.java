/*
 * Maps GDAORadioList objects to the radio_list table through greenDAO's AbstractDao, which calls
 * these overrides for its insert, load and update work. In every method, id, name and ord sit at
 * cursor columns offset+0..2, statement parameters 1..3 and Property ordinals 0..2. A column
 * change must therefore be made in createTable, both bindValues, both readEntity and Properties
 * together. id is the key; when it is null on insert, SQLite picks one and updateKeyAfterInsert
 * writes it back to the entity.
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
 * DAO for table "radio_list".
*/
public class GDAORadioListDao extends AbstractDao<GDAORadioList, Long> {

    public static final String TABLENAME = "radio_list";

    /**
     * Properties of entity GDAORadioList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property Ord = new Property(2, Long.class, "ord", false, "ord");
    }

    public GDAORadioListDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only id is constrained: as INTEGER PRIMARY KEY it aliases SQLite's rowid, while name and
        // ord may repeat or be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"radio_list\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"ord\" INTEGER);"); // 2: ord
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio_list\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAORadioList entity) {
        // Clearing first matters because the statement is reused: a null name or ord is not bound
        // and must read as SQL NULL, not as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long ord = entity.getOrd();
        if (ord != null) {
            stmt.bindLong(3, ord);
        }
    }

    /**
     * Does the same binding as the DatabaseStatement overload above, for the plain Android
     * statement type; the two must stay in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAORadioList entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long ord = entity.getOrd();
        if (ord != null) {
            stmt.bindLong(3, ord);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAORadioList readEntity(Cursor cursor, int offset) {
        // Each column is null-checked before it is read, so a NULL name or ord stays null on the
        // entity instead of being turned into a value.
        GDAORadioList entity = new GDAORadioList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // ord
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAORadioList entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrd(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAORadioList entity, long rowId) {
        // rowId is the value SQLite gave the new row; copying it into id lets later updates and
        // deletes of the same object find that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAORadioList entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAORadioList entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
