/*
 * Maps GDAOStream objects to rows of the stream table for greenDAO's AbstractDao. createTable and
 * dropTable shape the table. The bindValues pair writes an entity's four fields into an insert or
 * update statement by position. The readEntity pair and readKey turn a cursor row back into an
 * entity, starting from a column offset. Because id is declared INTEGER PRIMARY KEY, it is the
 * SQLite rowid, so updateKeyAfterInsert copies the new rowid into the entity.
 * _queryGDAORadio_GDAOStreamList builds one shared query on first use and gives each thread its
 * own copy to load the streams with a given radio value.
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
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "stream".
*/
public class GDAOStreamDao extends AbstractDao<GDAOStream, Long> {

    public static final String TABLENAME = "stream";

    /**
     * Properties of entity GDAOStream.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 match the column order in createTable and the cursor offsets in
         * readEntity; only Id is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        public final static Property Url = new Property(2, String.class, "url", false, "url");
        public final static Property Params = new Property(3, String.class, "params", false, "params");
    }

    /**
     * Built once under the DAO's lock by _queryGDAORadio_GDAOStreamList and reused afterwards;
     * null until the first call.
     */
    private Query<GDAOStream> gDAORadio_GDAOStreamListQuery;

    public GDAOStreamDao(DaoConfig config) {
        super(config);
    }

    public GDAOStreamDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement reads CREATE TABLE IF NOT EXISTS "stream" and does
        // nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes id the rowid, so an insert that leaves id unbound gets the
        // next free value.
        db.execSQL("CREATE TABLE " + constraint + "\"stream\" (" + //
                "\"id\" INTEGER PRIMARY KEY," + // 0: id
                "\"radio\" INTEGER," + // 1: radio
                "\"url\" TEXT," + // 2: url
                "\"params\" TEXT);"); // 3: params
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"stream\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GDAOStream entity) {
        // Clearing comes first because null fields are skipped below. Without it, a reused
        // statement would keep the previous entity's value in that slot; with it, the slot binds
        // as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based and follow column order: id 1, radio 2, url 3, params 4.
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String params = entity.getParams();
        if (params != null) {
            stmt.bindString(4, params);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GDAOStream entity) {
        // Same binding as the DatabaseStatement form, for the platform statement type.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }

        String params = entity.getParams();
        if (params != null) {
            stmt.bindString(4, params);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the part of the row that starts at offset; a NULL id
        // gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GDAOStream readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal. The isNull checks keep SQL NULL as null
        // instead of the 0 that getLong would return.
        GDAOStream entity = new GDAOStream( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // params
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GDAOStream entity, int offset) {
        // Refills an existing entity in place with the same column layout, so a NULL column
        // overwrites the old value with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setParams(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    @Override
    protected final Long updateKeyAfterInsert(GDAOStream entity, long rowId) {
        // The rowid SQLite assigned becomes the entity's id, since the id column is that rowid.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GDAOStream entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GDAOStream entity) {
        // Unlike getKey, this expects a non-null entity; an entity whose id is null has no key
        // yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "GDAOStreamList" to-many relationship of GDAORadio. */
    public List<GDAOStream> _queryGDAORadio_GDAOStreamList(Long radio) {
        // The lock only guards building the shared query, so two first callers cannot both build
        // it.
        synchronized (this) {
            if (gDAORadio_GDAOStreamListQuery == null) {
                QueryBuilder<GDAOStream> queryBuilder = queryBuilder();
                // The condition is built around parameter 0, which setParameter sets to the
                // requested radio on each call.
                queryBuilder.where(Properties.Radio.eq(null));
                gDAORadio_GDAOStreamListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // here does not disturb other threads using the shared query.
        Query<GDAOStream> query = gDAORadio_GDAOStreamListQuery.forCurrentThread();
        query.setParameter(0, radio);
        return query.list();
    }
}
