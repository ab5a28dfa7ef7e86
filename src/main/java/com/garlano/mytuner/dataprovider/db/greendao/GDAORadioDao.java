/*
 * Persists GDAORadio objects in the radio table through greenDAO's AbstractDao with a Long key,
 * mapping eleven columns. bindValues writes fields to statement parameters 1 to 11 in CREATE TABLE
 * order and turns the three Boolean flags into 1 or 0. readEntity turns cursor columns back into
 * fields starting at an offset and treats any non-zero flag as true. Every entity this DAO
 * attaches gets the DaoSession held here, which GDAORadio needs to load its stream and city lists
 * lazily. updateKeyAfterInsert, getKey and hasKey tie the entity's id to the SQLite row id.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "radio".
*/
public class GDAORadioDao extends AbstractDao<GDAORadio, Long> {

    /**
     * Same name as quoted in createTable and dropTable; change all of them together.
     */
    public static final String TABLENAME = "radio";

    /**
     * Properties of entity GDAORadio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property ordinal is the cursor offset and ordinal + 1 is the bind index: Hidden has
         * ordinal 5, is bound at 6 and is read at offset + 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        public final static Property Country = new Property(2, Long.class, "country", false, "country");
        public final static Property Ord = new Property(3, Long.class, "ord", false, "ord");
        public final static Property Image_url = new Property(4, String.class, "image_url", false, "image_url");
        /**
         * The Boolean properties are backed by INTEGER columns holding 1, 0 or NULL.
         */
        public final static Property Hidden = new Property(5, Boolean.class, "hidden", false, "hidden");
        public final static Property Has_metadata = new Property(6, Boolean.class, "has_metadata", false, "has_metadata");
        public final static Property Ignore_metadata = new Property(7, Boolean.class, "ignore_metadata", false, "ignore_metadata");
        public final static Property Geolocation_codes = new Property(8, String.class, "geolocation_codes", false, "geolocation_codes");
        public final static Property Regional_slug = new Property(9, String.class, "regional_slug", false, "regional_slug");
        public final static Property Status = new Property(10, String.class, "status", false, "status");
    }

    /**
     * Set only by the two-argument constructor; attachEntity passes it on, so radios attached by a
     * DAO built with the one-argument constructor cannot load their relations.
     */
    private DaoSession daoSession;

    public GDAORadioDao(DaoConfig config) {
        super(config);
    }

    public GDAORadioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table again does nothing instead of raising an
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no separate boolean storage class, so hidden, has_metadata and
        // ignore_metadata are INTEGER columns.
        db.execSQL("CREATE TABLE " + constraint + "\"radio\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"country\" INTEGER," + // 2: country
                "\"ord\" INTEGER," + // 3: ord
                "\"image_url\" TEXT," + // 4: image_url
                "\"hidden\" INTEGER," + // 5: hidden
                "\"has_metadata\" INTEGER," + // 6: has_metadata
                "\"ignore_metadata\" INTEGER," + // 7: ignore_metadata
                "\"geolocation_codes\" TEXT," + // 8: geolocation_codes
                "\"regional_slug\" TEXT," + // 9: regional_slug
                "\"status\" TEXT);"); // 10: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the drop fails if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio\"";
        db.execSQL(sql);
    }

    /**
     * Binds each field only when it is non-null; clearBindings makes the rest SQL NULL for this
     * execution.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAORadio entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(3, country);
        }

        Long ord = entity.getOrd();
        if (ord != null) {
            stmt.bindLong(4, ord);
        }

        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(5, image_url);
        }

        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            // true becomes 1 and false becomes 0; a null flag stays unbound and is stored as NULL,
            // so the three states survive a round trip.
            stmt.bindLong(6, hidden ? 1L: 0L);
        }

        Boolean has_metadata = entity.getHas_metadata();
        if (has_metadata != null) {
            stmt.bindLong(7, has_metadata ? 1L: 0L);
        }

        Boolean ignore_metadata = entity.getIgnore_metadata();
        if (ignore_metadata != null) {
            stmt.bindLong(8, ignore_metadata ? 1L: 0L);
        }

        String geolocation_codes = entity.getGeolocation_codes();
        if (geolocation_codes != null) {
            stmt.bindString(9, geolocation_codes);
        }

        String regional_slug = entity.getRegional_slug();
        if (regional_slug != null) {
            stmt.bindString(10, regional_slug);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(11, status);
        }
    }

    /**
     * Same mapping for the platform statement type; both overloads must keep identical indexes and
     * the same Boolean conversion.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAORadio entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(3, country);
        }

        Long ord = entity.getOrd();
        if (ord != null) {
            stmt.bindLong(4, ord);
        }

        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(5, image_url);
        }

        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            stmt.bindLong(6, hidden ? 1L: 0L);
        }

        Boolean has_metadata = entity.getHas_metadata();
        if (has_metadata != null) {
            stmt.bindLong(7, has_metadata ? 1L: 0L);
        }

        Boolean ignore_metadata = entity.getIgnore_metadata();
        if (ignore_metadata != null) {
            stmt.bindLong(8, ignore_metadata ? 1L: 0L);
        }

        String geolocation_codes = entity.getGeolocation_codes();
        if (geolocation_codes != null) {
            stmt.bindString(9, geolocation_codes);
        }

        String regional_slug = entity.getRegional_slug();
        if (regional_slug != null) {
            stmt.bindString(10, regional_slug);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(11, status);
        }
    }

    /**
     * Runs the base bookkeeping first and then gives the radio its session, so getGDAOStreamList
     * and getGDAORadioCityList can query.
     */
    @Override
    protected final void attachEntity(GDAORadio entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * The key is the first column of this entity's block.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * offset is the column where this radio's block starts; with offset 0, status is read from
     * column 10.
     */
    @Override
    public GDAORadio readEntity(Cursor cursor, int offset) {
        // getShort(...) != 0 maps 1 to true and 0 to false, and any other non-zero stored value
        // also reads as true.
        GDAORadio entity = new GDAORadio( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // country
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // ord
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // image_url
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // hidden
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // has_metadata
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // ignore_metadata
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // geolocation_codes
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // regional_slug
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // status
        );
        return entity;
    }

    /**
     * Refreshes an existing instance field by field; cached relation lists are left untouched and
     * reload only after the reset methods clear them.
     */
    @Override
    public void readEntity(Cursor cursor, GDAORadio entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCountry(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOrd(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setImage_url(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHidden(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setHas_metadata(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setIgnore_metadata(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setGeolocation_codes(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRegional_slug(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    /**
     * SQLite's row id for the INTEGER PRIMARY KEY, for example 15, becomes the entity id and the
     * returned key.
     */
    @Override
    protected final Long updateKeyAfterInsert(GDAORadio entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null for a null entity instead of throwing.
     */
    @Override
    public Long getKey(GDAORadio entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Needs a non-null entity; a null id means the radio has not yet been stored with a key.
     */
    @Override
    public boolean hasKey(GDAORadio entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
