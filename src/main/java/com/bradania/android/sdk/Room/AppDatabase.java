/*
 * Process-wide Room database holding the LogEntry and MLSData tables, reached through getInstance
 * and its two DAOs.
 */
package com.bradania.android.sdk.Room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The SDK's database: stored logs waiting to be sent, state rows and gateway locations. */
@Database(entities = {LogEntry.class, MLSData.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;
    // Remembers which application context built the instance, so getInstance rebuilds it when a
    // different one arrives.
    private static Context instanceContext;

    public abstract ActiveTimeDao activeTimeDao();

    public abstract MLSDataDao mlsDataDao();

    // synchronized so two threads cannot each build an instance at the same time.
    public static synchronized AppDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instanceContext != appContext) {
            // Builds bradania_sdk.db. allowMainThreadQueries lets DAO calls run on the main thread
            // without Room throwing. fallbackToDestructiveMigration drops and recreates the
            // tables, losing stored rows, when the version changes without a migration.
            instance = Room.databaseBuilder(appContext, AppDatabase.class, "bradania_sdk.db")
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
            instanceContext = appContext;
        }
        return instance;
    }
}
