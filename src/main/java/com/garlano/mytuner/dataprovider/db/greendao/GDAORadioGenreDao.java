/*
 * Maps GDAORadioGenre objects to the radios_genres table for greenDAO's AbstractDao, which calls
 * these overrides to run its generic insert, load and update logic. Column order is fixed across
 * the file: id, radio and genre are cursor columns offset+0..2, statement parameters 1..3 and
 * Property ordinals 0..2. Adding or reordering a column therefore means changing createTable, both
 * bindValues, both readEntity and Properties together. The id column is the key, and a null id
 * lets SQLite assign one on insert, which updateKeyAfterInsert then copies back.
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
 * DAO for table "radios_genres".
*/
public class GDAORadioGenreDao extends AbstractDao<GDAORadioGenre, Long> {

    public static final String TABLENAME = "radios_genres";

    /**
     * Properties of entity GDAORadioGenre.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals must match the column positions used in createTable and readEntity, and the
         * last argument is the column name that queries put into SQL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        public final static Property Genre = new Property(2, Long.class, "genre", false, "genre");
    }

    public GDAORadioGenreDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioGenreDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is INTEGER PRIMARY KEY, so in SQLite it aliases the rowid and gets a fresh value when
        // inserted as NULL. radio and genre carry no foreign key or NOT NULL constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"radios_genres\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"radio\" INTEGER," + // 1: radio
                "\"genre\" INTEGER);"); // 2: genre
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios_genres\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAORadioGenre entity) {
        // Statements are reused across entities, so clearing first makes every null field below go
        // in as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long genre = entity.getGenre();
        if (genre != null) {
            stmt.bindLong(3, genre);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAORadioGenre entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long genre = entity.getGenre();
        if (genre != null) {
            stmt.bindLong(3, genre);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAORadioGenre readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so with offset 2 the id comes
        // from column 2 and genre from column 4.
        GDAORadioGenre entity = new GDAORadioGenre( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // genre
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAORadioGenre entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setGenre(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAORadioGenre entity, long rowId) {
        // Stores SQLite's new rowid in the entity, so an object inserted with a null id holds its
        // key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAORadioGenre entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAORadioGenre entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
