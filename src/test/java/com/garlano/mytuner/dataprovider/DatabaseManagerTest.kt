/*
 * Exercises DatabaseManager under Robolectric. initialize installs the bundled catalog at the
 * app's database path and returns a session, which the Radio, Genre, City, RadioList, Country and
 * UserSelectedEntityQueries helpers then query. The private shouldCopyDb check is reached by
 * reflection; its InitErrorCode decides whether the bundled copy replaces the file on disk. Tests
 * first close the session's database, change the installed file with raw SQL through edit, and
 * then initialize or check again. Crashlytics calls made on the way land in ShadowCrashlytics.
 */
package com.garlano.mytuner.dataprovider

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.garlano.mytuner.dataprovider.db.DatabaseManager
import com.garlano.mytuner.dataprovider.db.errors.InitErrorCode
import com.garlano.mytuner.dataprovider.db.errors.RadiosDatabaseException
import com.garlano.mytuner.dataprovider.db.objects.City
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.Genre
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.RadioList
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric only applies shadows to instrumented classes, so the Crashlytics package is listed
 * here for ShadowCrashlytics to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class DatabaseManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use asks the context again for the path of DatabaseManager.DATABASE_NAME:
     * the file that initialize installs and that edit and shouldCopyDb open.
     */
    private val dbPath get() = context.getDatabasePath(DatabaseManager.DATABASE_NAME).absolutePath

    /**
     * shouldCopyDb is private, so it is looked up by reflection and made accessible; the
     * DatabaseManager object itself is passed as the receiver of invoke.
     */
    private fun shouldCopyDb(path: String): InitErrorCode =
        DatabaseManager::class.java.getDeclaredMethod("shouldCopyDb", String::class.java)
            .apply { isAccessible = true }
            .invoke(DatabaseManager, path) as InitErrorCode

    /**
     * Flags 0 open the file read-write on a connection of its own, and use closes it after the one
     * statement; the vararg array becomes the statement's bind arguments. Tests close the
     * session's database before calling this.
     */
    private fun edit(sql: String, vararg args: Any) {
        SQLiteDatabase.openDatabase(dbPath, null, 0).use { it.execSQL(sql, args) }
    }

    @Test
    fun initializeInstallsTheBundledCatalogAndOpensTheSession() {
        // Each Robolectric test starts with an empty app data directory, so this call has to
        // install the bundled file.
        val session = DatabaseManager.initialize(context)

        // With -1 as the limit, all three radios of country 1 come back, in this order.
        assertEquals(listOf(1001L, 1002L, 1003L), Radio.getTopForCountry(session, 1, -1).map { it.id })
        val porto = Radio.get(session, 1001)!!
        assertEquals("Porto - 98.4", porto.getSubTitle(null as UserLocation?))
        // popNextUnresolvedOrNull gives the radio's first unresolved stream; its URL is the
        // catalog's as stored in the bundled file.
        assertEquals("http://127.0.0.1:18090/streams/1001.mp3?format=mp3&quality=high", porto.urls[0].popNextUnresolvedOrNull()!!.singleURL)
        assertEquals(listOf("Rock"), Genre.getAllForRadio(session, 1001).map { it.name })
        // The point (41.0, -8.5) is nearest to Porto, whose full name joins the city with its
        // region.
        assertEquals("Porto, Norte", City.getClosest(session, UserLocation(41.0, -8.5))!!.fullName)
        assertEquals(listOf(1001L), Radio.getClosest(session, UserLocation(41.0, -8.5), 1).map { it.id })
        assertEquals(listOf("Norte", "Lisboa"), RadioList.getAllWithRadios(session).map { it.name })
        // Radio list 31 holds 1003 ahead of 1001; radioListLimitKeepsTheTopRankedRadios shows that
        // raising 1003's rank to 3 puts 1001 first.
        assertEquals(listOf(1003L, 1001L), Radio.getAllForRadioList(session, 31, -1).map { it.id })
        assertEquals("PT", Country.getByCountryCode(session, "pt")!!.code)
        // A file that initialize has just installed passes every check.
        assertEquals(InitErrorCode.NO_ERRORS, shouldCopyDb(dbPath))
    }

    @Test
    fun outdatedDatabaseIsReplacedKeepingTheUserRows() {
        val session = DatabaseManager.initialize(context)
        val radio = Radio.get(session, 1002)!!
        UserSelectedEntityQueries.createFavoriteAndSync(context, session, radio)
        UserSelectedEntityQueries.createRecentAndSync(context, session, radio)
        // Closed so that edit's own connection can write the settings row.
        session.database.close()
        // A database_version that differs from the one the check expects makes it report
        // WRONG_SCHEMA, which tells initialize to copy again.
        edit("UPDATE settings SET value=? WHERE key=?", "1.47.0", "setting_key.database_version")
        assertEquals(InitErrorCode.WRONG_SCHEMA, shouldCopyDb(dbPath))

        // This initialize replaces the file, yet the favourite and recent rows made above must
        // still be there afterwards.
        val newSession = DatabaseManager.initialize(context)

        assertEquals(InitErrorCode.NO_ERRORS, shouldCopyDb(dbPath))
        assertTrue(UserSelectedEntityQueries.isFavorite(newSession, radio))
        assertTrue(UserSelectedEntityQueries.isRecent(newSession, radio))
        assertEquals(listOf(1002L), UserSelectedEntityQueries.getAllFavorites(newSession).map { it.selectable.objectId })
    }

    @Test
    fun validationGivesTheCodeOfTheFirstFailingCheck() {
        // A path with no file behind it fails the first check, before any table or setting is
        // read.
        assertEquals(InitErrorCode.DB_MISSING, shouldCopyDb(File(context.filesDir, "none.sqlite").path))
        DatabaseManager.initialize(context).database.close()

        // Each edit adds a failure while the earlier ones stay, so every expected code shows which
        // check runs first. Here a server timestamp of "0" gives SETTINGS_ERROR.
        edit("UPDATE settings SET value=? WHERE key=?", "0", "setting_key.server_timestamp")
        assertEquals(InitErrorCode.SETTINGS_ERROR, shouldCopyDb(dbPath))
        // The timestamp goes back to a non-zero value so that the next check gets past the
        // settings.
        edit("UPDATE settings SET value=? WHERE key=?", "1765000000", "setting_key.server_timestamp")
        edit("DELETE FROM state")
        assertEquals(InitErrorCode.TABLE_STATE_MISSING, shouldCopyDb(dbPath))
        // The state table is still empty, yet the dropped radio table is reported: the radio check
        // comes before the state check.
        edit("DROP TABLE radio")
        assertEquals(InitErrorCode.TABLE_RADIO_MISSING, shouldCopyDb(dbPath))
        edit("DELETE FROM settings WHERE key=?", "setting_key.database_version")
        // With radio dropped and state empty, a missing database_version row still gives OTHER, so
        // that check comes before both.
        assertEquals(InitErrorCode.OTHER, shouldCopyDb(dbPath))
    }

    @Test(expected = RadiosDatabaseException::class)
    fun initializeThrowsWhenTheDatabaseCannotBeWritten() {
        // A plain file sits where the database directory should be, so no directory can be made
        // under it and initialize has to throw.
        val blocker = File(context.filesDir, "blocker").apply { writeText("file, not a folder") }
        val noDatabaseDir = object : ContextWrapper(context) {
            override fun getDatabasePath(name: String) = File(blocker, name)
        }
        DatabaseManager.initialize(noDatabaseDir)
    }

    @Test(expected = RadiosDatabaseException::class)
    fun initializeGivesUpWhenTheCopiedDatabaseStillFailsItsCheck() {
        // A folder where the database goes: each copy reports success, but the rename never lands.
        val folder = File(context.filesDir, "dbs")
        // The file inside keeps the directory at the DATABASE_NAME path non-empty, so the path
        // stays a directory and the copied file never passes the check.
        File(File(folder, DatabaseManager.DATABASE_NAME).apply { mkdirs() }, "keep").writeText("x")
        val renameFails = object : ContextWrapper(context) {
            override fun getDatabasePath(name: String) = File(folder, name)
        }
        DatabaseManager.initialize(renameFails)
    }

    @Test
    fun radioListLimitKeepsTheTopRankedRadios() {
        // The first initialize installs the file. The session is closed so that edit can change
        // the rank, and the second initialize keeps the edited file because it passes the check.
        DatabaseManager.initialize(context).database.close()
        edit("UPDATE radio_list_detail SET rank=? WHERE radio=?", 3, 1003)
        val session = DatabaseManager.initialize(context)

        // With 1003's rank at 3, a limit of 1 keeps only 1001.
        assertEquals(listOf(1001L), Radio.getAllForRadioList(session, 31, 1).map { it.id })
    }

    @Test
    fun favoritesAndRecentsAreSeparateRowsOfOneItem() {
        val session = DatabaseManager.initialize(context)
        val radio = Radio.get(session, 1001)!!
        UserSelectedEntityQueries.createRecentAndSync(context, session, radio)

        // The first toggle makes the radio a favourite and returns true; the recent row made above
        // is untouched.
        assertTrue(UserSelectedEntityQueries.toggleAsFavoriteAndSync(context, session, radio))
        assertTrue(UserSelectedEntityQueries.isRecent(session, radio))
        // The second toggle removes only the favourite row and returns false; the radio stays
        // recent, so a first recent still exists.
        assertFalse(UserSelectedEntityQueries.toggleAsFavoriteAndSync(context, session, radio))
        assertFalse(UserSelectedEntityQueries.isFavorite(session, radio))
        assertNotNull(UserSelectedEntityQueries.getFirstRecent(session))
    }
}
