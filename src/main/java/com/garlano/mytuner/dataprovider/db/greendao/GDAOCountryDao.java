/*
 * Maps GDAOCountry objects to the country table for greenDAO's AbstractDao. Writes go through
 * bindValues, which binds the strings as TEXT and turns the two Booleans into 1 or 0. Reads go
 * through readKey and readEntity, which turn any nonzero integer back into true. Unlike
 * GDAOCityDao, it keeps no session reference. Column order in Properties, createTable, binding and
 * reading must match.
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
 * DAO for table "country".
*/
public class GDAOCountryDao extends AbstractDao<GDAOCountry, Long> {

    public static final String TABLENAME = "country";

    /**
     * Properties of entity GDAOCountry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property Code = new Property(2, String.class, "code", false, "code");
        public final static Property Flag_url = new Property(3, String.class, "flag_url", false, "flag_url");
        /**
         * Declared as Boolean, but the column is INTEGER; the conversion happens in bindValues and
         * readEntity, not here.
         */
        public final static Property Show_in_list = new Property(4, Boolean.class, "show_in_list", false, "show_in_list");
        public final static Property Use_states = new Property(5, Boolean.class, "use_states", false, "use_states");
    }

    public GDAOCountryDao(DaoConfig config) {
        super(config);
    }

    public GDAOCountryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no boolean type, so show_in_list and use_states are INTEGER columns holding
        // 1, 0 or NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"country\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"code\" TEXT," + // 2: code
                "\"flag_url\" TEXT," + // 3: flag_url
                "\"show_in_list\" INTEGER," + // 4: show_in_list
                "\"use_states\" INTEGER);"); // 5: use_states
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"country\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOCountry entity) {
        // The statement is reused between rows, so it is cleared first; any field left null below
        // is then written as NULL rather than the previous row's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }

        String flag_url = entity.getFlag_url();
        if (flag_url != null) {
            stmt.bindString(4, flag_url);
        }

        Boolean show_in_list = entity.getShow_in_list();
        if (show_in_list != null) {
            // true binds 1 and false binds 0; a null Boolean is skipped and stored as NULL.
            stmt.bindLong(5, show_in_list ? 1L: 0L);
        }

        Boolean use_states = entity.getUse_states();
        if (use_states != null) {
            stmt.bindLong(6, use_states ? 1L: 0L);
        }
    }

    /**
     * Applies the same mapping to a raw Android statement; keep it in step with the
     * DatabaseStatement overload.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOCountry entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }

        String flag_url = entity.getFlag_url();
        if (flag_url != null) {
            stmt.bindString(4, flag_url);
        }

        Boolean show_in_list = entity.getShow_in_list();
        if (show_in_list != null) {
            stmt.bindLong(5, show_in_list ? 1L: 0L);
        }

        Boolean use_states = entity.getUse_states();
        if (use_states != null) {
            stmt.bindLong(6, use_states ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id from the first of this entity's columns; offset moves it when other columns
        // come first in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOCountry readEntity(Cursor cursor, int offset) {
        // Booleans are read with getShort and compared to 0, so any nonzero value counts as true:
        // a stored 2 reads as true, 0 reads as false, and NULL stays null.
        GDAOCountry entity = new GDAOCountry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // flag_url
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // show_in_list
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // use_states
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOCountry entity, int offset) {
        // Refills an existing instance, using the same column offsets and conversions as the
        // constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFlag_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setShow_in_list(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setUse_states(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOCountry entity, long rowId) {
        // After an insert, rowId is the id SQLite assigned; for example, a country inserted with a
        // null id that gets row 40 then returns 40 from getId().
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOCountry entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOCountry entity) {
        // Calls getId directly, so entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update rows and refill instances it already holds.
        return true;
    }
}
