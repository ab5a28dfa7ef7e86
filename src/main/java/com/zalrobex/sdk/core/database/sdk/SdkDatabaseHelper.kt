/*
 * Opens the SDK's data database through OrmLite and hands out one shared helper per application
 * context. A fresh database and an old one both reach DATABASE_VERSION through the same chain of
 * WeplanSdkDatabaseChange steps. Every step must therefore cope with tables that onCreate has just
 * made.
 */
package com.zalrobex.sdk.core.database.sdk

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.zalrobex.sdk.core.database.sdk.changes.WeplanSdkDatabaseChange
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AccessTokenEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AccountInfoEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AppCellTrafficEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AppUsageEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.CellDataEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.WifiProviderEntity
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

/**
 * The SDK's data database. A new one gets the tables of the first version and then, like an older
 * one, each WeplanSdkDatabaseChange from the version after its own up to DATABASE_VERSION.
 */
class SdkDatabaseHelper private constructor(private val context: Context) :
    OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        listOf(AccountInfoEntity::class.java, AccessTokenEntity::class.java, WifiProviderEntity::class.java,
            CellDataEntity::class.java, AppUsageEntity::class.java, AppCellTrafficEntity::class.java
        ).forEach { TableUtils.createTableIfNotExists(connectionSource, it) }
        // A fresh install runs versions 2 through 76 on top of the first-version tables, which is
        // 75 change steps.
        onUpgrade(database, connectionSource, 1, DATABASE_VERSION)
    }

    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        // Runs each version after oldVersion up to newVersion: from 74 to 76 it runs 75 and then
        // 76; equal versions give an empty range.
        for (version in (oldVersion + 1)..newVersion) {
            WeplanSdkDatabaseChange.create(context, connectionSource, database, version).migrate()
        }
    }

    companion object {
        const val DATABASE_NAME = "weplan_sdk.db"
        /**
         * Raising this makes every existing database run onUpgrade for each new number.
         */
        const val DATABASE_VERSION = 76

        @Volatile
        private var instance: SdkDatabaseHelper? = null

        fun get(context: Context): SdkDatabaseHelper {
            // Falls back to the given context when applicationContext is null.
            val appContext = context.applicationContext ?: context
            // Double-checked under the lock. The cached helper is reused only for the identical
            // context object; a different context replaces it with a new helper.
            return instance?.takeIf { it.context === appContext } ?: synchronized(this) {
                instance?.takeIf { it.context === appContext } ?: SdkDatabaseHelper(appContext).also { instance = it }
            }
        }
    }
}
