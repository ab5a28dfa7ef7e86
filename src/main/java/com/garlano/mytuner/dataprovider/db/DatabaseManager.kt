/*
 * Makes sure the app's SQLite database file exists and passes a fixed list of checks, replaces it
 * from the bundled asset when it does not, and then opens a DaoSession on it. initialize runs
 * createOrUpdateDatabaseFile, which alternates shouldCopyDb and copyBundledDatabase, and only then
 * createSession; it throws RadiosDatabaseException when the file still fails the checks. Before a
 * copy, the rows of two user tables are read from the old file and written into the new copy, so
 * those rows survive a replacement. The SQLiteDatabase extension functions below the object hold
 * the individual checks that shouldCopyDb runs in order.
 */
package com.garlano.mytuner.dataprovider.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.garlano.mytuner.dataprovider.db.errors.InitErrorCode
import com.garlano.mytuner.dataprovider.db.errors.RadiosDatabaseException
import com.garlano.mytuner.dataprovider.db.greendao.DaoMaster
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettingsDao
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.io.use
import kotlin.math.cos
import kotlin.math.pow
import timber.log.Timber

object DatabaseManager {
    const val DATABASE_NAME: String = "ituner.sqlite"

    private const val TABLE_USER_SELECTED_ENTITIES = "user_selected_entities"
    private const val TABLE_PODCASTS = "podcasts"

    /**
     * Must run before any DAO is used; each call checks the file again and builds a new
     * DaoSession.
     */
    @Throws(RadiosDatabaseException::class)
    fun initialize(context: Context): DaoSession {
        Timber.d("Creating database file...")

        if (createOrUpdateDatabaseFile(context)) {
            Timber.d("Creating DaoSession...")
            return createSession(context)

        } else {
            throw RadiosDatabaseException("Could not create database, check error logs for details")
        }
    }

    /**
     * Returns true when the file passes every check, either inside the loop or in the check after
     * it. Example: the first pass finds DB_MISSING and copies (retryCount 2 to 1), and the second
     * pass sees NO_ERRORS and breaks with success; if the second pass copies again, retryCount
     * reaches 0 and only the check after the loop decides.
     */
    private fun createOrUpdateDatabaseFile(context: Context): Boolean {
        // Every copy attempt and exception uses up an attempt; a successful copy is checked again
        // on the next pass, or after the loop when it used the last attempt.
        var retryCount = 2
        var success = false

        while (retryCount > 0) {
            try {
                val mDatabaseRawPath = getDatabaseRawPath(context)

                val shouldCopyDb = shouldCopyDb(mDatabaseRawPath)

                Timber.d("shouldCopyDb() => $shouldCopyDb")
                logToCrashlytics("shouldCopyDb() => $shouldCopyDb")

                // Any code other than NO_ERRORS triggers a copy, including OTHER from an exception
                // inside the checks.
                if (shouldCopyDb != InitErrorCode.NO_ERRORS) {
                    // after a successful copy the loop runs again to re-check the new file
                    if (copyBundledDatabase(context, mDatabaseRawPath)) {
                        Timber.d("Database replaced successfully")
                        logToCrashlytics("Database replaced successfully")

                        retryCount -= 1
                    } else {
                        Timber.w("Database not initialized successfully, retrying...")
                        logToCrashlytics("Database not initialized successfully, retrying...")

                        retryCount -= 1
                    }
                } else {
                    success = true
                    break
                }
            } catch (e: IOException) {
                // Either kind of exception costs one attempt, like a failed copy, and is logged;
                // the loop then tries again while attempts remain.
                retryCount -= 1

                Timber.d(e, "Exception while initializing database")
                logToCrashlytics("Exception while initializing database => $e")

            } catch (e: SQLiteException) {
                retryCount -= 1

                Timber.d(e, "Exception while initializing database")
                logToCrashlytics("Exception while initializing database => $e")
            }
        }

        // A success inside the loop skips the extra check; otherwise the file is opened and
        // checked once more, after the last copy.
        return success || shouldCopyDb(getDatabaseRawPath(context)) == InitErrorCode.NO_ERRORS
    }

    private fun createSession(context: Context): DaoSession {
        val databaseRawFile = File(getDatabaseRawPath(context))
        // The WAL and SHM files lie beside the database file.
        val wal = File(databaseRawFile.parentFile, "$DATABASE_NAME-wal")
        val shm = File(databaseRawFile.parentFile, "$DATABASE_NAME-shm")

        // Either file alone is enough to trigger the extra open and close.
        val needUpdate = (wal.exists()) || (shm.exists())

        // when WAL files are left over, open and close the database once so the WAL is synchronized
        if (needUpdate) {
            val dbPath = getDatabaseRawPath(context)
            val database = openDatabase(dbPath)

            Timber.d("Synchronizing WAL from previous session...")

            database.close()

            Timber.d("WAL from previous session completed. Database should be consistent after this.")
        }

        val helper = DatabaseOpenHelper(context, DATABASE_NAME)
        val db = helper.writableDatabase

        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA synchronous=NORMAL")
        db.execSQL("PRAGMA auto_vacuum=INCREMENTAL")

        val daoMaster = DaoMaster(db)

        return daoMaster.newSession()
    }

    /**
     * The checks, the copy and the session all resolve the file through this one path.
     */
    private fun getDatabaseRawPath(context: Context): String {
        return context.getDatabasePath(DATABASE_NAME).absolutePath
    }

    /**
     * Returns the first failed check in this order: missing file, schema version, server
     * timestamp, seven tables each present and non-empty, then the geolocation query; NO_ERRORS
     * means the file can be used as it is. Any exception gives OTHER, for example a file that is
     * not SQLite, or a missing settings table while the version is read. The connection is closed
     * on every path.
     */
    private fun shouldCopyDb(databaseRawPath: String?): InitErrorCode {
        var result = InitErrorCode.OTHER

        val oldConfigFile = File(databaseRawPath)

        if (!oldConfigFile.exists()) return InitErrorCode.DB_MISSING

        var databaseInternal: SQLiteDatabase? = null
        try {
            result = InitErrorCode.OTHER

            databaseInternal = openDatabase(databaseRawPath)

            // CHECK SCHEMA
            if (!databaseInternal.isSchemaUpdated()) {
                return InitErrorCode.WRONG_SCHEMA
            }

            // CHECK SERVER TIMESTAMP
            if (!databaseInternal.isServerTimestampValid()) {
                return InitErrorCode.SETTINGS_ERROR
            }

            // check radio
            if (databaseInternal.isTableCorrupted("radio")) {
                return InitErrorCode.TABLE_RADIO_MISSING
            }

            // check radios_cities
            if (databaseInternal.isTableCorrupted("radios_cities")) {
                return InitErrorCode.TABLE_RADIO_CITY_MISSING
            }

            // check radios_genres
            if (databaseInternal.isTableCorrupted("radios_genres")) {
                return InitErrorCode.TABLE_RADIO_GENRES_MISSING
            }

            // check country
            if (databaseInternal.isTableCorrupted("country")) {
                return InitErrorCode.TABLE_COUNTRY_MISSING
            }

            // check city
            if (databaseInternal.isTableCorrupted("city")) {
                return InitErrorCode.TABLE_CITY_MISSING
            }

            // check state
            if (databaseInternal.isTableCorrupted("state")) {
                return InitErrorCode.TABLE_STATE_MISSING
            }

            // check settings
            if (databaseInternal.isTableCorrupted("settings")) {
                return InitErrorCode.TABLE_SETTINGS_MISSING
            }

            // check geolocation
            if (!databaseInternal.isGeolocationValid()) {
                return InitErrorCode.GEOLOCATION_ERROR
            }

            return InitErrorCode.NO_ERRORS
        } catch (e: Exception) {
            e.printStackTrace()

            return result
        } finally {
            databaseInternal?.close()
        }
    }

    /**
     * Copies the bundled asset to a "temp-" file beside the target, then writes the saved user
     * rows into that temp file. Only when the asset and the copy have the same byte count does it
     * delete the old file and rename the temp file into its place. User rows are read first,
     * before the old file is deleted. Returns whether the sizes matched; the delete and rename
     * results are only logged.
     */
    @Throws(IOException::class)
    private fun copyBundledDatabase(context: Context, inOutDatabasePath: String): Boolean {
        val migrationData = loadMigrationCursors(inOutDatabasePath)
        val finalDatabaseTarget = File(inOutDatabasePath)
        val tempDatabaseOutputPath =
            File(finalDatabaseTarget.parent, "temp-" + finalDatabaseTarget.name).absolutePath
        val tempDatabaseOutput = File(tempDatabaseOutputPath)

        // A temp file left from an earlier attempt is removed, so the copy starts from an empty
        // file.
        tempDatabaseOutput.delete()
        tempDatabaseOutput.parentFile!!.mkdirs()
        tempDatabaseOutput.createNewFile()

        val input = context.assets.open(DATABASE_NAME)
        val output =
            tempDatabaseOutput.outputStream().buffered()

        // The chunk size is 128 * 1024 = 131072 bytes.
        input.copyTo(output, 128.times(1024))

        output.close()
        input.close()

        // Sizes are compared before the migration rows are written, so the inserted rows do not
        // affect the comparison.
        val equal = checkCopiedDatabaseSize(tempDatabaseOutput, context)

        // Rows are written even when the sizes differ; the temp file then stays in place until the
        // next attempt deletes it.
        saveMigrationCursors(tempDatabaseOutputPath, migrationData)

        if (equal) {
            val previousDatabaseDeleted = finalDatabaseTarget.delete()
            logCopy("Deleted old database? $previousDatabaseDeleted")

            // Parent directories and an empty target file are created before the rename, and each
            // result goes to the logs.
            logCopy("Created parent dirs? ${finalDatabaseTarget.parentFile!!.mkdirs()}")
            logCopy("Created empty database file? ${finalDatabaseTarget.createNewFile()}")
            logCopy("Renaming final database? ${tempDatabaseOutput.renameTo(finalDatabaseTarget)}")
        }

        return equal
    }

    /**
     * Reads every row of user_selected_entities and podcasts into a map keyed by table name. A
     * table that fails to read is left out of the map, and a missing file or a failed open gives
     * an empty map.
     */
    @Suppress("SameParameterValue")
    private fun loadMigrationCursors(dbPath: String): HashMap<String, List<ContentValues>> {
        val localDbFile = File(dbPath)
        if (!localDbFile.exists()) return hashMapOf()

        val cursors = hashMapOf<String, List<ContentValues>>()

        try {
            val db = openDatabase(dbPath)

            try {
                cursors[TABLE_USER_SELECTED_ENTITIES] = loadDataFromCursor(
                    db.query(
                        TABLE_USER_SELECTED_ENTITIES,
                        arrayOf("*"),
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                )

            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                cursors[TABLE_PODCASTS] =
                    loadDataFromCursor(
                        db.query(
                            TABLE_PODCASTS,
                            arrayOf("*"),
                            null,
                            null,
                            null,
                            null,
                            null
                        )
                    )

            } catch (e: Exception) {
                e.printStackTrace()
            }
            db.close()

        } catch (e: Exception) {
            Timber.e(e, "Exception loadMigrationCursors")
        }

        return cursors
    }

    /**
     * Each row becomes ContentValues with every column read as a string, so the saved values are
     * strings. An empty cursor gives an empty list, because moveToFirst leaves it after the last
     * row.
     */
    private fun loadDataFromCursor(cursor: Cursor?): List<ContentValues> {
        if (cursor == null) return emptyList()

        val result = mutableListOf<ContentValues>()

        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val values = ContentValues()
            for (c in 0..<cursor.columnCount) {
                values.put(cursor.getColumnName(c), cursor.getString(c))
            }
            result.add(values)
            cursor.moveToNext()
        }

        return result
    }

    /**
     * Writes each saved row into the file at dbPath with replace, so a row whose unique key
     * already exists in the bundled data overwrites that row instead of failing. An empty map
     * leaves the file untouched, and a failure to open the file is only printed.
     */
    private fun saveMigrationCursors(
        dbPath: String,
        migrationData: HashMap<String, List<ContentValues>>
    ) {
        if (migrationData.isEmpty()) return

        try {
            val db = openDatabase(dbPath)

            for (table in migrationData.keys) {
                val itemsToMigrate = migrationData[table]
                for (item in itemsToMigrate!!) {
                    try {
                        db.replace(table, null, item)
                        Timber.d("saving table: $table")
                    } catch (ignored: Throwable) {
                        // rows that cannot be written are skipped
                    }
                }
            }
            db.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens read-write with write-ahead logging and no cursor factory; without
     * CREATE_IF_NECESSARY, SQLiteDatabase.openDatabase throws when the file does not exist.
     */
    private fun openDatabase(databasePath: String?): SQLiteDatabase {
        return SQLiteDatabase.openDatabase(
            databasePath,
            null,
            SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
        )
    }

    private fun logCopy(log: String) {
        Timber.v(log)
        logToCrashlytics(log)
    }

    /**
     * Each line is added to the Crashlytics log that goes with later reports, prefixed with the
     * object's name.
     */
    private fun logToCrashlytics(log: String) {
        FirebaseCrashlytics.getInstance().log("DatabaseManager: $log")
    }

    /**
     * Reads the asset through a second time and counts the bytes of both streams; any read failure
     * counts as a mismatch.
     */
    private fun checkCopiedDatabaseSize(copiedFile: File, context: Context): Boolean {
        try {
            val thisInputStream = context.assets.open(DATABASE_NAME)
            val size1 = thisInputStream.use { input -> countBytes(input) }

            val fis = copiedFile.inputStream().buffered()
            val size2 = fis.use { input -> countBytes(input) }

            return size1 == size2

        } catch (e: Exception) {
            Timber.e("Error counting bytes")
            e.printStackTrace()
        }

        return false
    }

    /**
     * Adds up what each read returns until the end of the stream; the total is an Int, so it
     * covers at most Int.MAX_VALUE bytes.
     */
    private fun countBytes(input: InputStream): Int {
        var count = 0
        val buf = ByteArray(128 * 1024)
        var size: Int
        while ((input.read(buf).also { size = it }) != -1) {
            count += size
        }
        return count
    }
}

/**
 * The stored version string must encode to exactly 1048000; any other value, higher or lower,
 * fails the schema check.
 */
internal fun SQLiteDatabase.isSchemaUpdated(): Boolean = databaseVersion == 1048000

/**
 * A missing row, a null value or a non-numeric part throws; the exception is logged and rethrown,
 * and shouldCopyDb turns it into OTHER.
 */
private val SQLiteDatabase.databaseVersion: Int
    get() {
        var cursor: Cursor? = null
        try {
            cursor = this.rawQuery(
                "SELECT value FROM settings WHERE key LIKE 'setting_key.database_version'",
                null
            )
            cursor.moveToFirst()

            // "a.b.c" is encoded as a * 1000000 + b * 1000 + c
            return cursor.getString(0)!!.split(".").let { splitted ->
                Array(maxOf(3, splitted.size)) { splitted.getOrNull(it)?.toInt() ?: 0 }
                    .fold(0) { acc, i -> acc * 1000 + i }
            }
        } catch (e: Exception) {
            Timber.e(e, "Unexpected error while retrieving version")
            throw e
        } finally {
            cursor?.close()
        }
    }

/**
 * A table counts as corrupted when sqlite_master has no entry for it or when it has no rows.
 */
internal fun SQLiteDatabase.isTableCorrupted(tableName: String): Boolean =
    isTableMissing(tableName) || isTableEmpty(tableName)

/**
 * An exception or a null cursor counts as missing; the name is matched with LIKE, so ASCII letter
 * case is ignored.
 */
private fun SQLiteDatabase.isTableMissing(tableName: String): Boolean =
    try {
        rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name LIKE '$tableName'", null)
            ?.use { it.count == 0 } ?: true
    } catch (e: Exception) {
        true
    }

/**
 * A query error, such as a table that does not exist, also counts as empty; otherwise COUNT(*)
 * gives one row, and a value of 0 means no rows.
 */
private fun SQLiteDatabase.isTableEmpty(tableName: String): Boolean =
    try {
        rawQuery("SELECT COUNT(*) FROM '$tableName'", null)
            ?.use { cursor -> !cursor.moveToFirst() || cursor.getInt(0) == 0 } ?: true
    } catch (e: Exception) {
        true
    }

/**
 * True only when the server_timestamp setting exists and reads as a long above zero; any query or
 * read error gives false.
 */
internal fun SQLiteDatabase.isServerTimestampValid(): Boolean =
    kotlin.runCatching {
        query(
            "settings",
            arrayOf(GDAOSettingsDao.Properties.Value.columnName),
            "${GDAOSettingsDao.Properties.Key.columnName}=?",
            arrayOf("setting_key.server_timestamp"),
            null,
            null,
            null,
            null
        ).use { cursor -> cursor.moveToFirst() && cursor.getLong(0) > 0L }
    }.getOrElse { false }

/**
 * Runs a nearest-stations query around fixed coordinates, limited to a box of 20 degrees either
 * way and ordered by squared distance with longitude differences scaled by cos² of the latitude.
 * This exercises the radio, radios_cities and city columns the query uses. It returns false only
 * when building or running the query throws; the rows are not inspected.
 */
internal fun SQLiteDatabase.isGeolocationValid(): Boolean {
    var cursor: Cursor? = null
    try {
        val latitude = 41.158510
        val longitude = -8.633609
        val latitudeLow = 20.0
        val longitudeLow = 20.0

        // With these numbers the box spans latitude 21.15851 to 61.15851 and longitude -28.633609
        // to 11.366391; the latitude ends are clamped to ±90, the longitude ends are not.
        val minLat = minOf(latitude + latitudeLow, 90.0)
        val maxLat = maxOf(latitude - latitudeLow, -90.0)
        val minLong = longitude - longitudeLow
        val maxLong = longitude + longitudeLow
        // cos² of 41.15851 degrees is about 0.57, so in the ORDER BY a degree of longitude weighs
        // less than a degree of latitude.
        val distLong = cos(Math.toRadians(latitude)).pow(2)

        // The strings bind to ?1 to ?7 in this order, so ?1 is the lower latitude bound and ?2 the
        // upper one.
        val bindings: Array<String> = arrayOf(
            maxLat.toString(),
            minLat.toString(),
            minLong.toString(),
            maxLong.toString(),
            latitude.toString(),
            longitude.toString(),
            distLong.toString()
        )

        val query = """SELECT r.id, c.name || CASE WHEN rc.frequency!='' THEN ' - ' || rc.frequency ELSE '' END
         FROM radio r
         INNER JOIN radios_cities rc ON rc.radio=r.id
         INNER JOIN city c ON rc.city=c.id
         WHERE NOT r.hidden
             AND c.latitude>?1
             AND c.latitude<?2
             AND c.longitude>?3
             AND c.longitude<?4
         ORDER BY (ABS(?5-c.latitude) * ABS(?5-c.latitude)) + (ABS(?6-c.longitude) * ABS(?6-c.longitude)) * ?7 ASC, r.ord ASC
         LIMIT 20"""

        cursor = rawQuery(query, bindings)
        // moveToFirst makes the query run; an empty result still reaches the true below.
        cursor.moveToFirst()
    } catch (e: Exception) {
        Timber.d("Error validation Geolocation")
        e.printStackTrace()
        return false
    } finally {
        cursor?.close()
    }
    return true
}
