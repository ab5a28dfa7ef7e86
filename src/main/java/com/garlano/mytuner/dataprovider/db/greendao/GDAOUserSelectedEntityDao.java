/*
 * Maps GDAOUserSelectedEntity objects to the user_selected_entities table for greenDAO. The table
 * has no primary key column. Instead, a UNIQUE constraint over id, type and subtype with ON
 * CONFLICT REPLACE makes an insert with an existing triple replace the older row. bindValues
 * writes the five fields by position, and the readEntity pair reads them back from a cursor
 * offset. The key methods all report no key, so rows are reached through queries on their columns
 * rather than by key lookup.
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
 * DAO for table "user_selected_entities".
*/
public class GDAOUserSelectedEntityDao extends AbstractDao<GDAOUserSelectedEntity, Long> {

    public static final String TABLENAME = "user_selected_entities";

    /**
     * Properties of entity GDAOUserSelectedEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is flagged false for primary key, so greenDAO treats the entity as keyless; ordinals
         * 0 to 4 match the column order in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", false, "id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "type");
        public final static Property Subtype = new Property(2, Integer.class, "subtype", false, "subtype");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "timestamp");
        public final static Property N_ord = new Property(4, Integer.class, "n_ord", false, "n_ord");
    }

    public GDAOUserSelectedEntityDao(DaoConfig config) {
        super(config);
    }

    public GDAOUserSelectedEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Example: inserting id 5, type 1, subtype 0 twice leaves one row, carrying the second
        // insert's timestamp and n_ord, because the conflict deletes the older row first. A NULL
        // in any of the three columns never conflicts, since SQLite treats NULLs as distinct in
        // UNIQUE.
        db.execSQL("CREATE TABLE " + constraint + "\"user_selected_entities\" (" + //
                "\"id\" INTEGER," + // 0: id
                "\"type\" INTEGER," + // 1: type
                "\"subtype\" INTEGER," + // 2: subtype
                "\"timestamp\" INTEGER," + // 3: timestamp
                "\"n_ord\" INTEGER, UNIQUE (\"id\",\"type\",\"subtype\") ON CONFLICT REPLACE);"); // 4: n_ord
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user_selected_entities\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOUserSelectedEntity entity) {
        // Clearing comes first because null fields are skipped below; without it, a reused
        // statement would keep the previous entity's value in that slot.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer type = entity.getType();
        if (type != null) {
            // Integer values widen to long for bindLong; SQLite stores all five columns as
            // INTEGER.
            stmt.bindLong(2, type);
        }

        Integer subtype = entity.getSubtype();
        if (subtype != null) {
            stmt.bindLong(3, subtype);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }

        Integer n_ord = entity.getN_ord();
        if (n_ord != null) {
            stmt.bindLong(5, n_ord);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOUserSelectedEntity entity) {
        // Same binding as the DatabaseStatement form, for the platform statement type.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }

        Integer subtype = entity.getSubtype();
        if (subtype != null) {
            stmt.bindLong(3, subtype);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }

        Integer n_ord = entity.getN_ord();
        if (n_ord != null) {
            stmt.bindLong(5, n_ord);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No column is a key, so nothing is read from the row.
        return null;
    }

    @Override
    public GDAOUserSelectedEntity readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal. type, subtype and n_ord come back
        // through getInt, and isNull keeps a NULL column as null instead of 0.
        GDAOUserSelectedEntity entity = new GDAOUserSelectedEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subtype
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // timestamp
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // n_ord
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOUserSelectedEntity entity, int offset) {
        // Refills an existing entity with the same layout; a NULL column overwrites the old value
        // with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSubtype(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setN_ord(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOUserSelectedEntity entity, long rowId) {
        // No primary key column
        return null;
    }

    @Override
    public Long getKey(GDAOUserSelectedEntity entity) {
        // Null for every entity, matching hasKey's false.
        return null;
    }

    @Override
    public boolean hasKey(GDAOUserSelectedEntity entity) {
        // No primary key: a row is identified by (id, type, subtype)
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
