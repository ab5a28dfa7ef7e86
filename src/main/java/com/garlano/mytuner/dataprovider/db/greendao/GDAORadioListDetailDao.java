/*
 * Maps GDAORadioListDetail objects to the radio_list_detail table for greenDAO's AbstractDao,
 * which calls these overrides during its generic insert, load and update operations. The four
 * columns id, radio_list, radio and rank sit at cursor columns offset+0..3, statement parameters
 * 1..4 and Property ordinals 0..3. createTable, both bindValues, both readEntity and Properties
 * must change together. id is the key: when left null, SQLite assigns it on insert and
 * updateKeyAfterInsert copies it back.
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
 * DAO for table "radio_list_detail".
*/
public class GDAORadioListDetailDao extends AbstractDao<GDAORadioListDetail, Long> {

    public static final String TABLENAME = "radio_list_detail";

    /**
     * Properties of entity GDAORadioListDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        /**
         * The field name and the column name keep the underscore, matching the getRadio_list and
         * setRadio_list calls used by the binding and reading code.
         */
        public final static Property Radio_list = new Property(1, Long.class, "radio_list", false, "radio_list");
        public final static Property Radio = new Property(2, Long.class, "radio", false, "radio");
        public final static Property Rank = new Property(3, Long.class, "rank", false, "rank");
    }

    public GDAORadioListDetailDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioListDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No constraints tie radio_list or radio to other tables, and nothing stops the same radio
        // from appearing twice in one list; only id is unique.
        db.execSQL("CREATE TABLE " + constraint + "\"radio_list_detail\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"radio_list\" INTEGER," + // 1: radio_list
                "\"radio\" INTEGER," + // 2: radio
                "\"rank\" INTEGER);"); // 3: rank
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio_list_detail\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAORadioListDetail entity) {
        // Clearing is needed because statements are reused: any null field is skipped below and
        // must go in as SQL NULL rather than as the prior entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio_list = entity.getRadio_list();
        if (radio_list != null) {
            stmt.bindLong(2, radio_list);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(3, radio);
        }

        // rank is parameter 4 because its Property ordinal 3 maps to the 1-based index 3+1.
        Long rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(4, rank);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAORadioListDetail entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio_list = entity.getRadio_list();
        if (radio_list != null) {
            stmt.bindLong(2, radio_list);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(3, radio);
        }

        Long rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(4, rank);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAORadioListDetail readEntity(Cursor cursor, int offset) {
        // With offset 0, rank is read from column 3; with offset 5, as when other columns come
        // first in the row, it is read from column 8.
        GDAORadioListDetail entity = new GDAORadioListDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio_list
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // radio
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // rank
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAORadioListDetail entity, int offset) {
        // Refills an existing object in place, using the same column mapping as the constructor
        // path and overwriting every field, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio_list(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRadio(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRank(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAORadioListDetail entity, long rowId) {
        // Returns the rowid as the key as well, since id aliases SQLite's rowid.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAORadioListDetail entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAORadioListDetail entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
