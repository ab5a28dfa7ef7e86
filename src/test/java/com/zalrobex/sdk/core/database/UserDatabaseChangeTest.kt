/*
 * Builds a version-1 user database by hand with raw SQL and closes it, then opens the same file
 * through UserDatabaseHelper so the helper upgrades it to DATABASE_VERSION. The test then checks
 * the schema and the one account row that should survive the upgrade. The two private extensions
 * read table and column names straight from SQLite, so the schema checks do not go through the ORM
 * mapping.
 */
package com.zalrobex.sdk.core.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccountInfoEntity
import com.zalrobex.sdk.core.repository.sqlite.user.model.TemporalIdEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The user database changes, run on a real SQLite database from the first version to the last. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserDatabaseChangeTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * LIMIT 0 returns no rows, but the cursor still reports the column names.
     */
    private fun SQLiteDatabase.columns(table: String): List<String> =
        rawQuery("SELECT * FROM `$table` LIMIT 0", null).use { it.columnNames.toList() }

    /**
     * generateSequence stops at the first null, which is when moveToNext returns false; toList
     * runs inside use, so the cursor is closed after every name is read.
     */
    private fun SQLiteDatabase.tables(): List<String> =
        rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    @Test
    fun firstVersionIsMigratedToTheLastKeepingTheAccount() {
        // This is the path the helper opens by DATABASE_NAME; the parent directory is created so
        // that openOrCreateDatabase can make the file there.
        val file = context.getDatabasePath(UserDatabaseHelper.DATABASE_NAME).apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE account_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT, " +
                "id_weplan_account INTEGER, id_relation_line_plan INTEGER, id_relation_weplan_device INTEGER, creation_timestamp INTEGER)")
            // id_relation_weplan_device is left null; the integer 42 is later expected back as the
            // string "42".
            db.execSQL("INSERT INTO account_info (username, password, id_weplan_account, id_relation_line_plan, creation_timestamp) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>("user", "secret", 42, 7, 1000L))
            // user_info and access_token start out empty; they exist only so that the test can
            // check the upgrade drops them.
            db.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
            db.execSQL("CREATE TABLE access_token (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
            // Version 1 makes the helper run every change from the first version up to the last.
            db.version = 1
        }

        val helper = UserDatabaseHelper.get(context)
        // Asking for the writable database is what triggers the upgrade.
        val db = helper.writableDatabase
        assertEquals(UserDatabaseHelper.DATABASE_VERSION, db.version)
        assertTrue(db.columns("account_info").containsAll(listOf("_id", "user_account", "creation_timestamp")))
        assertFalse(db.columns("account_info").contains("id_weplan_account"))
        assertTrue(db.columns("sdk_sim").containsAll(listOf("subscription_id", "network_coverage", "cell_coverage")))
        assertTrue(db.tables().contains("temporal_id"))
        // The account table is rebuilt through account_info_old, and that temporary table must be
        // gone afterwards.
        assertFalse(db.tables().contains("account_info_old"))
        assertFalse(db.tables().contains("user_info"))
        assertFalse(db.tables().contains("access_token"))

        // single() fails if the rebuild lost the row or copied it twice.
        val account = helper.getRuntimeExceptionDao(AccountInfoEntity::class.java).queryForAll().single()
        assertEquals("42", account.weplanAccountId)
        // creation_timestamp 1000 comes back as creationDate with 1000 millis.
        assertEquals(1000L, account.creationDate.millis)
        assertEquals(0L, helper.getRuntimeExceptionDao(TemporalIdEntity::class.java).countOf())
        helper.close()
    }
}
