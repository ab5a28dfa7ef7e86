/*
 * Maps GDAOOperation objects to rows of the operation table through greenDAO's AbstractDao, keyed
 * by a Long id. createTable and dropTable manage the schema. bindValues copies an entity's id,
 * type and data into statement parameters 1 to 3 for inserts and updates, and the readEntity
 * methods copy cursor columns back, starting at a given offset. After an insert the library calls
 * updateKeyAfterInsert so the entity carries its new row id, and getKey and hasKey let it tell
 * keyed entities from new ones. Four things must stay aligned: column order in the CREATE
 * statement, Properties ordinals, bind indexes and cursor offsets.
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
 * DAO for table "operation".
*/
public class GDAOOperationDao extends AbstractDao<GDAOOperation, Long> {

    /**
     * Must match the quoted table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "operation";

    /**
     * Properties of entity GDAOOperation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 2 are the cursor offsets that readEntity reads, and bind indexes are one
         * higher: Type has ordinal 1, is bound at 2 and is read at offset + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Type = new Property(1, String.class, "type", false, "type");
        public final static Property Data = new Property(2, String.class, "data", false, "data");
    }

    public GDAOOperationDao(DaoConfig config) {
        super(config);
    }

    public GDAOOperationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is declared INTEGER PRIMARY KEY, so SQLite uses it as the row id, and an insert with
        // no id bound gets one assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"operation\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"type\" TEXT," + // 1: type
                "\"data\" TEXT);"); // 2: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"operation\"";
        db.execSQL(sql);
    }

    /**
     * Clearing first means any field left null here is stored as SQL NULL, rather than keeping a
     * value bound for the previous entity that used the same statement.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOOperation entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload but for the platform statement type; the two
     * must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOOperation entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull is checked first so that a NULL id comes back as null rather than as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOOperation readEntity(Cursor cursor, int offset) {
        GDAOOperation entity = new GDAOOperation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // data
        );
        return entity;
    }

    /**
     * Refills an existing instance in place and overwrites every field, writing null where the
     * column is NULL.
     */
    @Override
    public void readEntity(Cursor cursor, GDAOOperation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    /**
     * rowId is the value SQLite holds for the INTEGER PRIMARY KEY, for example 7, so the entity's
     * id becomes 7 and 7 is also the key handed back to the library.
     */
    @Override
    protected final Long updateKeyAfterInsert(GDAOOperation entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Tolerates a null entity; hasKey has no such check, so it needs a non-null entity.
     */
    @Override
    public Long getKey(GDAOOperation entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * A null id marks an entity that has not yet been stored under a key.
     */
    @Override
    public boolean hasKey(GDAOOperation entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
