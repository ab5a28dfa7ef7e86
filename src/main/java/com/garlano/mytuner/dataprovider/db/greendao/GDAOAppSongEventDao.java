/*
 * Maps GDAOAppSongEvent objects to the app_song_event table for greenDAO's AbstractDao. bindValues
 * writes non-null fields into 1-based slots of a reused statement. readKey and readEntity read
 * them back from a cursor starting at an offset, and updateKeyAfterInsert copies the new row id
 * into the entity. Properties, createTable, the bind slots and the cursor offsets share one
 * eight-column layout. The two Boolean flags are stored as INTEGER 0 or 1, while metadata is free
 * text.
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
 * DAO for table "app_song_event".
*/
public class GDAOAppSongEventDao extends AbstractDao<GDAOAppSongEvent, Long> {

    public static final String TABLENAME = "app_song_event";

    /**
     * Properties of entity GDAOAppSongEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal equals the cursor offset and the bind slot minus one. Example: Increased_volume,
         * ordinal 7, is read at offset+7 and bound to slot 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        public final static Property Song = new Property(2, Long.class, "song", false, "song");
        /**
         * A String property, so conditions on it compare text.
         */
        public final static Property Metadata = new Property(3, String.class, "metadata", false, "metadata");
        public final static Property Start_date = new Property(4, String.class, "start_date", false, "start_date");
        public final static Property End_date = new Property(5, String.class, "end_date", false, "end_date");
        public final static Property Was_zapping = new Property(6, Boolean.class, "was_zapping", false, "was_zapping");
        public final static Property Increased_volume = new Property(7, Boolean.class, "increased_volume", false, "increased_volume");
    }

    public GDAOAppSongEventDao(DaoConfig config) {
        super(config);
    }

    public GDAOAppSongEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists makes the call a no-op when the table exists; without it, an existing table
        // raises an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id as INTEGER PRIMARY KEY is SQLite's row id, assigned on insert when left NULL. No
        // column has a constraint or default.
        db.execSQL("CREATE TABLE " + constraint + "\"app_song_event\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"radio\" INTEGER," + // 1: radio
                "\"song\" INTEGER," + // 2: song
                "\"metadata\" TEXT," + // 3: metadata
                "\"start_date\" TEXT," + // 4: start_date
                "\"end_date\" TEXT," + // 5: end_date
                "\"was_zapping\" INTEGER," + // 6: was_zapping
                "\"increased_volume\" INTEGER);"); // 7: increased_volume
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists makes a missing table a no-op; an existing table loses all its rows.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_song_event\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOAppSongEvent entity) {
        // Every slot is reset to NULL first because null fields are not bound below, and the
        // statement may still hold the previous entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long song = entity.getSong();
        if (song != null) {
            stmt.bindLong(3, song);
        }

        String metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindString(4, metadata);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(5, start_date);
        }

        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(6, end_date);
        }

        Boolean was_zapping = entity.getWas_zapping();
        if (was_zapping != null) {
            // true becomes 1 and false 0, while null leaves the column NULL.
            stmt.bindLong(7, was_zapping ? 1L: 0L);
        }

        Boolean increased_volume = entity.getIncreased_volume();
        if (increased_volume != null) {
            stmt.bindLong(8, increased_volume ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOAppSongEvent entity) {
        // Same binding for Android's SQLiteStatement; keep its slots and null checks identical to
        // the overload above.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long song = entity.getSong();
        if (song != null) {
            stmt.bindLong(3, song);
        }

        String metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindString(4, metadata);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(5, start_date);
        }

        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(6, end_date);
        }

        Boolean was_zapping = entity.getWas_zapping();
        if (was_zapping != null) {
            stmt.bindLong(7, was_zapping ? 1L: 0L);
        }

        Boolean increased_volume = entity.getIncreased_volume();
        if (increased_volume != null) {
            stmt.bindLong(8, increased_volume ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL id in the entity's first column gives null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOAppSongEvent readEntity(Cursor cursor, int offset) {
        // Arguments follow column order from offset. Example: with offset 4, song comes from
        // column 6 and increased_volume from column 11. Both flags read any non-zero value as true
        // and NULL as null.
        GDAOAppSongEvent entity = new GDAOAppSongEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // song
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // metadata
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // start_date
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // end_date
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // was_zapping
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // increased_volume
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOAppSongEvent entity, int offset) {
        // Overwrites all fields of an existing object from the row, including setting null for
        // NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSong(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setMetadata(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStart_date(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEnd_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setWas_zapping(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setIncreased_volume(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOAppSongEvent entity, long rowId) {
        // Copies the inserted row id into the entity, which makes hasKey true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOAppSongEvent entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOAppSongEvent entity) {
        // True once an id is present, whether set by the caller or after insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that this entity can be updated.
        return true;
    }
}
