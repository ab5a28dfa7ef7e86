/*
 * Maps GDAOAppPlaybackEvent objects to rows of the app_playback_event SQLite table for greenDAO's
 * AbstractDao, which runs the inserts, loads and updates and calls back into this class. On write,
 * bindValues puts each non-null field into a 1-based statement slot. On read, readKey and the two
 * readEntity forms pull columns from a cursor starting at an offset. Properties, createTable, the
 * bind slots and the cursor offsets all use one column order, so they must change together. After
 * an insert, id is filled from the SQLite row id, and Booleans are stored as INTEGER 0 or 1.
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
 * DAO for table "app_playback_event".
*/
public class GDAOAppPlaybackEventDao extends AbstractDao<GDAOAppPlaybackEvent, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable, because that SQL spells the
     * name out instead of using this constant.
     */
    public static final String TABLENAME = "app_playback_event";

    /**
     * Properties of entity GDAOAppPlaybackEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column ordinal. It equals the cursor offset
         * used in readEntity and is one less than the bind slot in bindValues. Only Id has the
         * primary-key flag set to true. Example: Success has ordinal 3, so it is read at offset+3
         * and bound to slot 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        public final static Property Stream = new Property(2, Long.class, "stream", false, "stream");
        /**
         * Declared Boolean although the column is INTEGER: writes turn true/false into 1/0, and
         * reads turn any non-zero value into true.
         */
        public final static Property Success = new Property(3, Boolean.class, "success", false, "success");
        /**
         * Dates are plain TEXT strings and nothing in this DAO parses or checks their format, so
         * ordering or comparing them in queries depends on how callers write them.
         */
        public final static Property Start_date = new Property(4, String.class, "start_date", false, "start_date");
        public final static Property Play_date = new Property(5, String.class, "play_date", false, "play_date");
        public final static Property End_date = new Property(6, String.class, "end_date", false, "end_date");
        public final static Property Metadata = new Property(7, Boolean.class, "metadata", false, "metadata");
        public final static Property Error_code = new Property(8, String.class, "error_code", false, "error_code");
        public final static Property Error_domain = new Property(9, String.class, "error_domain", false, "error_domain");
        public final static Property Error_description = new Property(10, String.class, "error_description", false, "error_description");
        public final static Property Source = new Property(11, String.class, "source", false, "source");
    }

    public GDAOAppPlaybackEventDao(DaoConfig config) {
        super(config);
    }

    /**
     * Both constructors only forward to AbstractDao; this one also hands the base class the
     * DaoSession.
     */
    public GDAOAppPlaybackEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // when the table already exists does nothing. With false, an existing table raises an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns a value when an
        // insert leaves it NULL. No other column has NOT NULL or a default, so any other field may
        // be absent.
        db.execSQL("CREATE TABLE " + constraint + "\"app_playback_event\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"radio\" INTEGER," + // 1: radio
                "\"stream\" INTEGER," + // 2: stream
                "\"success\" INTEGER," + // 3: success
                "\"start_date\" TEXT," + // 4: start_date
                "\"play_date\" TEXT," + // 5: play_date
                "\"end_date\" TEXT," + // 6: end_date
                "\"metadata\" INTEGER," + // 7: metadata
                "\"error_code\" TEXT," + // 8: error_code
                "\"error_domain\" TEXT," + // 9: error_domain
                "\"error_description\" TEXT," + // 10: error_description
                "\"source\" TEXT);"); // 11: source
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists turns a missing table from an error into a no-op; an existing table is dropped
        // along with all its rows.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_playback_event\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOAppPlaybackEvent entity) {
        // Statements are reused across entities, and null fields below are skipped rather than
        // bound, so clearing first resets every slot to NULL. Without it, a field that is null now
        // would keep the previous entity's value.
        stmt.clearBindings();

        // A null id leaves slot 1 NULL, which lets SQLite pick the key on insert;
        // updateKeyAfterInsert then copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long stream = entity.getStream();
        if (stream != null) {
            stmt.bindLong(3, stream);
        }

        Boolean success = entity.getSuccess();
        if (success != null) {
            // true is written as 1 and false as 0, while null leaves the column NULL, so the
            // stored flag has three states.
            stmt.bindLong(4, success ? 1L: 0L);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(5, start_date);
        }

        String play_date = entity.getPlay_date();
        if (play_date != null) {
            stmt.bindString(6, play_date);
        }

        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(7, end_date);
        }

        Boolean metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindLong(8, metadata ? 1L: 0L);
        }

        String error_code = entity.getError_code();
        if (error_code != null) {
            stmt.bindString(9, error_code);
        }

        String error_domain = entity.getError_domain();
        if (error_domain != null) {
            stmt.bindString(10, error_domain);
        }

        String error_description = entity.getError_description();
        if (error_description != null) {
            stmt.bindString(11, error_description);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(12, source);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOAppPlaybackEvent entity) {
        // Same binding as the DatabaseStatement overload, for Android's own SQLiteStatement; the
        // slot numbers and null checks in both must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        Long stream = entity.getStream();
        if (stream != null) {
            stmt.bindLong(3, stream);
        }

        Boolean success = entity.getSuccess();
        if (success != null) {
            stmt.bindLong(4, success ? 1L: 0L);
        }

        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(5, start_date);
        }

        String play_date = entity.getPlay_date();
        if (play_date != null) {
            stmt.bindString(6, play_date);
        }

        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(7, end_date);
        }

        Boolean metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindLong(8, metadata ? 1L: 0L);
        }

        String error_code = entity.getError_code();
        if (error_code != null) {
            stmt.bindString(9, error_code);
        }

        String error_domain = entity.getError_domain();
        if (error_domain != null) {
            stmt.bindString(10, error_domain);
        }

        String error_description = entity.getError_description();
        if (error_description != null) {
            stmt.bindString(11, error_description);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(12, source);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, and the key is the first
        // of them. A NULL id gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOAppPlaybackEvent readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order, and offset lets those columns sit anywhere in
        // a wider row. Example: with offset 2, success is read from column 5 and source from
        // column 13.
        GDAOAppPlaybackEvent entity = new GDAOAppPlaybackEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // stream
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // success
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // start_date
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // play_date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // end_date
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // metadata
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // error_code
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // error_domain
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // error_description
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // source
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOAppPlaybackEvent entity, int offset) {
        // Fills an existing object from the row instead of building a new one. Every field is
        // overwritten, with null wherever the column is NULL, and flags read any non-zero value as
        // true.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStream(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSuccess(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setStart_date(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPlay_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEnd_date(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMetadata(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setError_code(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setError_domain(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setError_description(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSource(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOAppPlaybackEvent entity, long rowId) {
        // Called after an insert with the row id SQLite returned; storing it is what makes hasKey
        // true and getKey non-null afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOAppPlaybackEvent entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOAppPlaybackEvent entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this type may be updated.
        return true;
    }
}
