/*
 * Ties the greenDAO schema together. The static helpers create or drop every entity table, and the
 * constructor registers each DAO class so that daoConfigMap holds one config per table. newSession
 * hands that map to a DaoSession. OpenHelper creates the tables on a new file at SCHEMA_VERSION
 * and leaves onUpgrade to subclasses. The same nineteen DAOs appear in all three lists, so adding
 * an entity means adding it to createAllTables, dropAllTables and the constructor.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;


/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both AbstractDaoMaster and the open helper; SQLite compares it with the version
     * stored in the file to choose between onCreate and onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, each CREATE uses IF NOT EXISTS, so a database that already has
        // some tables only gains the missing ones; with false, any existing table makes its
        // statement fail.
        GDAOCountryDao.createTable(db, ifNotExists);
        GDAOStateDao.createTable(db, ifNotExists);
        GDAOCityDao.createTable(db, ifNotExists);
        GDAOGenreDao.createTable(db, ifNotExists);
        GDAOStreamDao.createTable(db, ifNotExists);
        GDAORadioDao.createTable(db, ifNotExists);
        GDAORadioCityDao.createTable(db, ifNotExists);
        GDAORadioGenreDao.createTable(db, ifNotExists);
        GDAORadioListDao.createTable(db, ifNotExists);
        GDAORadioListDetailDao.createTable(db, ifNotExists);
        GDAOPodcastDao.createTable(db, ifNotExists);
        GDAOUserSelectedEntityDao.createTable(db, ifNotExists);
        GDAOSettingsDao.createTable(db, ifNotExists);
        GDAOOperationDao.createTable(db, ifNotExists);
        GDAOAppUsageEventDao.createTable(db, ifNotExists);
        GDAOAppPlaybackEventDao.createTable(db, ifNotExists);
        GDAOAppSongEventDao.createTable(db, ifNotExists);
        GDAOAppPodcastEventDao.createTable(db, ifNotExists);
        GDAOAppVolumeChangeEventDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        // Each table is dropped by its own statement; with ifExists false, the first missing table
        // makes its statement fail.
        GDAOCountryDao.dropTable(db, ifExists);
        GDAOStateDao.dropTable(db, ifExists);
        GDAOCityDao.dropTable(db, ifExists);
        GDAOGenreDao.dropTable(db, ifExists);
        GDAOStreamDao.dropTable(db, ifExists);
        GDAORadioDao.dropTable(db, ifExists);
        GDAORadioCityDao.dropTable(db, ifExists);
        GDAORadioGenreDao.dropTable(db, ifExists);
        GDAORadioListDao.dropTable(db, ifExists);
        GDAORadioListDetailDao.dropTable(db, ifExists);
        GDAOPodcastDao.dropTable(db, ifExists);
        GDAOUserSelectedEntityDao.dropTable(db, ifExists);
        GDAOSettingsDao.dropTable(db, ifExists);
        GDAOOperationDao.dropTable(db, ifExists);
        GDAOAppUsageEventDao.dropTable(db, ifExists);
        GDAOAppPlaybackEventDao.dropTable(db, ifExists);
        GDAOAppSongEventDao.dropTable(db, ifExists);
        GDAOAppPodcastEventDao.dropTable(db, ifExists);
        GDAOAppVolumeChangeEventDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's Database interface, then delegates to the
        // other constructor.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Each registerDaoClass call builds a DAO config and stores it in daoConfigMap, which the
        // newSession methods hand on.
        super(db, SCHEMA_VERSION);
        registerDaoClass(GDAOCountryDao.class);
        registerDaoClass(GDAOStateDao.class);
        registerDaoClass(GDAOCityDao.class);
        registerDaoClass(GDAOGenreDao.class);
        registerDaoClass(GDAOStreamDao.class);
        registerDaoClass(GDAORadioDao.class);
        registerDaoClass(GDAORadioCityDao.class);
        registerDaoClass(GDAORadioGenreDao.class);
        registerDaoClass(GDAORadioListDao.class);
        registerDaoClass(GDAORadioListDetailDao.class);
        registerDaoClass(GDAOPodcastDao.class);
        registerDaoClass(GDAOUserSelectedEntityDao.class);
        registerDaoClass(GDAOSettingsDao.class);
        registerDaoClass(GDAOOperationDao.class);
        registerDaoClass(GDAOAppUsageEventDao.class);
        registerDaoClass(GDAOAppPlaybackEventDao.class);
        registerDaoClass(GDAOAppSongEventDao.class);
        registerDaoClass(GDAOAppPodcastEventDao.class);
        registerDaoClass(GDAOAppVolumeChangeEventDao.class);
    }

    public DaoSession newSession() {
        // With session scope, entities loaded in this session are cached by key, so loading the
        // same row twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the identity scope; IdentityScopeType.None turns the per-session cache
        // off.
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)} -
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            // Both constructors fix the helper's version to SCHEMA_VERSION.
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // On a new file no table can exist yet, so plain CREATE statements are used.
            createAllTables(db, false);
        }
    }
}
