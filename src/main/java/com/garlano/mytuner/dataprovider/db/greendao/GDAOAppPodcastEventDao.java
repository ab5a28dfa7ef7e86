/*
 * Maps GDAOAppPodcastEvent objects to the app_podcast_event table for greenDAO's AbstractDao,
 * which calls back here to bind, read and key entities. On write, each non-null field is bound
 * into a 1-based slot of a reused statement; on read, columns are taken from a cursor starting at
 * a given offset. Properties, createTable, bindValues and readEntity share one seven-column
 * layout. After insert, id is filled from the SQLite row id.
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
 * DAO for table "app_podcast_event".
*/
public class GDAOAppPodcastEventDao extends AbstractDao<GDAOAppPodcastEvent, Long> {

    public static final String TABLENAME = "app_podcast_event";

    /**
     * Properties of entity GDAOAppPodcastEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset in readEntity and one less than the bind slot.
         * Example: Success, ordinal 6, is read at offset+6 and bound to slot 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Podcast = new Property(1, Long.class, "podcast", false, "podcast");
        public final static Property Episode = new Property(2, Long.class, "episode", false, "episode");
        /**
         * A Long stored as INTEGER; nothing here limits its range or fixes its unit.
         */
        public final static Property Time_played = new Property(3, Long.class, "time_played", false, "time_played");
        public final static Property Start_date = new Property(4, String.class, "start_date", false, "start_date");
        public final static Property Play_date = new Property(5, String.class, "play_date", false, "play_date");
        public final static Property Success = new Property(6, Boolean.class, "success", false, "success");
    }

    public GDAOAppPodcastEventDao(DaoConfig config) {
        super(config);
    }

    public GDAOAppPodcastEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists makes creating an already existing table a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it NULL. success
        // is INTEGER because Booleans are stored as 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"app_podcast_event\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"podcast\" INTEGER," + // 1: podcast
                "\"episode\" INTEGER," + // 2: episode
                "\"time_played\" INTEGER," + // 3: time_played
                "\"start_date\" TEXT," + // 4: start_date
                "\"play_date\" TEXT," + // 5: play_date
                "\"success\" INTEGER);"); // 6: success
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists makes dropping a missing table a no-op; an existing table is dropped along with
        // its rows.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_podcast_event\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOAppPodcastEvent entity) {
        // Null fields below are skipped, so this reset to NULL keeps values bound for a previous
        // entity on the same statement out of this row.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long podcast = entity.getPodcast();
        if (podcast != null) {
            stmt.bindLong(2, podcast);
        }

        Long episode = entity.getEpisode();
        if (episode != null) {
            stmt.bindLong(3, episode);
        }

        Long time_played = entity.getTime_played();
        if (time_played != null) {
            stmt.bindLong(4, time_played);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(5, start_date);
        }

        String play_date = entity.getPlay_date();
        if (play_date != null) {
            stmt.bindString(6, play_date);
        }

        Boolean success = entity.getSuccess();
        if (success != null) {
            // true becomes 1 and false 0, while null stays NULL, so the stored flag has three
            // states.
            stmt.bindLong(7, success ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOAppPodcastEvent entity) {
        // Same slot layout and null handling as the DatabaseStatement overload; the two must
        // change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long podcast = entity.getPodcast();
        if (podcast != null) {
            stmt.bindLong(2, podcast);
        }

        Long episode = entity.getEpisode();
        if (episode != null) {
            stmt.bindLong(3, episode);
        }

        Long time_played = entity.getTime_played();
        if (time_played != null) {
            stmt.bindLong(4, time_played);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(5, start_date);
        }

        String play_date = entity.getPlay_date();
        if (play_date != null) {
            stmt.bindString(6, play_date);
        }

        Boolean success = entity.getSuccess();
        if (success != null) {
            stmt.bindLong(7, success ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOAppPodcastEvent readEntity(Cursor cursor, int offset) {
        // Arguments follow column order from offset: with offset 0, id comes from column 0 and
        // success from column 6. success reads any non-zero stored value as true and NULL as null.
        GDAOAppPodcastEvent entity = new GDAOAppPodcastEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // podcast
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // episode
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // time_played
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // start_date
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // play_date
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // success
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOAppPodcastEvent entity, int offset) {
        // Overwrites every field of the given object, setting null where a column is NULL, instead
        // of creating a new entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPodcast(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setEpisode(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTime_played(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setStart_date(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPlay_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSuccess(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOAppPodcastEvent entity, long rowId) {
        // Stores the row id returned by the insert, so the entity reports a key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOAppPodcastEvent entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOAppPodcastEvent entity) {
        // True once id is set, by the caller or after insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells AbstractDao that entities of this table may be updated.
        return true;
    }
}
