/*
 * Persists GDAOPodcast objects in the podcasts table through greenDAO's AbstractDao with a Long
 * key. The static createTable and dropTable build and remove the five-column schema. bindValues
 * writes id, name, artist, description and image_url into statement parameters 1 to 5, and the
 * readEntity methods read the same columns back from a cursor, starting at an offset the caller
 * gives. The library calls updateKeyAfterInsert after an insert to copy the row id into the
 * entity. No session is kept here and nothing is attached, since GDAOPodcast has no relation
 * fields to resolve.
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
 * DAO for table "podcasts".
*/
public class GDAOPodcastDao extends AbstractDao<GDAOPodcast, Long> {

    /**
     * Quoted the same way inside the SQL strings below; a rename must keep all three equal.
     */
    public static final String TABLENAME = "podcasts";

    /**
     * Properties of entity GDAOPodcast.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset and ordinal + 1 is the bind index: Image_url has
         * ordinal 4, is bound at 5 and is read at offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property Artist = new Property(2, String.class, "artist", false, "artist");
        public final static Property Description = new Property(3, String.class, "description", false, "description");
        public final static Property Image_url = new Property(4, String.class, "image_url", false, "image_url");
    }

    public GDAOPodcastDao(DaoConfig config) {
        super(config);
    }

    public GDAOPodcastDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here fixes the positions that bindValues and readEntity rely on.
        db.execSQL("CREATE TABLE " + constraint + "\"podcasts\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"artist\" TEXT," + // 2: artist
                "\"description\" TEXT," + // 3: description
                "\"image_url\" TEXT);"); // 4: image_url
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the drop fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"podcasts\"";
        db.execSQL(sql);
    }

    /**
     * Binds each non-null field at its 1-based position and skips null fields, which stay SQL NULL
     * because clearBindings ran first.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOPodcast entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(3, artist);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(5, image_url);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload; keep the indexes identical in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOPodcast entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String artist = entity.getArtist();
        if (artist != null) {
            stmt.bindString(3, artist);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(5, image_url);
        }
    }

    /**
     * Reads only column offset + 0, because id is the first column of this entity's block.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * offset is where this entity's columns start in the cursor row, so with offset 3 the name is
     * read from column 4 and image_url from column 7.
     */
    @Override
    public GDAOPodcast readEntity(Cursor cursor, int offset) {
        GDAOPodcast entity = new GDAOPodcast( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // artist
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // image_url
        );
        return entity;
    }

    /**
     * Overwrites every field of the given instance, so a NULL column clears a value it held
     * before.
     */
    @Override
    public void readEntity(Cursor cursor, GDAOPodcast entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArtist(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImage_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }

    /**
     * Writes the row id back so that later updates and deletes through this DAO find the row.
     */
    @Override
    protected final Long updateKeyAfterInsert(GDAOPodcast entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOPodcast entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; a null id means the podcast has not been stored with a key.
     */
    @Override
    public boolean hasKey(GDAOPodcast entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
