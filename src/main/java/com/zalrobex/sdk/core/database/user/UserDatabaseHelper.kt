/*
 * Opens the SDK's user database through OrmLite and keeps one helper for the process. onCreate
 * makes the current tables directly and runs no change steps, so a fresh database starts at
 * DATABASE_VERSION. Only databases opened at an older version go through the UserDatabaseChange
 * chain.
 */
package com.zalrobex.sdk.core.database.user

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zalrobex.sdk.core.database.user.changes.UserDatabaseChange
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccountInfoEntity
import com.zalrobex.sdk.core.repository.sqlite.user.model.SdkSimEntity
import com.zalrobex.sdk.core.repository.sqlite.user.model.TemporalIdEntity
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

/**
 * The SDK's user database (account, sims, temporal ids). A new database gets the current tables;
 * an older one runs each UserDatabaseChange from its version up to DATABASE_VERSION.
 */
class UserDatabaseHelper private constructor(private val context: Context) :
    OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        TableUtils.createTableIfNotExists(connectionSource, AccountInfoEntity::class.java)
        TableUtils.createTableIfNotExists(connectionSource, SdkSimEntity::class.java)
        TableUtils.createTableIfNotExists(connectionSource, TemporalIdEntity::class.java)
    }

    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        // From version 5 to 7 this runs the changes for 6 and 7, in that order.
        for (version in (oldVersion + 1)..newVersion) {
            UserDatabaseChange.get(context, connectionSource, database, version).migrate()
        }
    }

    companion object {
        const val DATABASE_NAME = "weplan_sdk_user.db"
        const val DATABASE_VERSION = 7

        @Volatile
        private var instance: UserDatabaseHelper? = null

        /**
         * Double-checked under the lock. The first caller's application context is kept, and later
         * calls ignore their context argument.
         */
        fun get(context: Context): UserDatabaseHelper =
            instance ?: synchronized(this) {
                instance ?: UserDatabaseHelper(context.applicationContext).also { instance = it }
            }
    }
}
