package com.garlano.mytuner.dataprovider.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettingsDao

import kotlin.math.cos
import kotlin.math.pow

import timber.log.Timber

/**
 * Matches version "1.48.0", which encodes as 1 * 1000000 + 48 * 1000 + 0 = 1048000.
 */
internal fun SQLiteDatabase.isSchemaUpdated(): Boolean = databaseVersion == 1048000

private val SQLiteDatabase.databaseVersion: Int
    get() {
        var cursor: Cursor? = null
        try {
            cursor = this.rawQuery(
                "SELECT value FROM settings WHERE key LIKE 'setting_key.database_version'",
                null
            )
            // An empty result makes getString throw, so a missing version row reaches the catch
            // and is rethrown.
            cursor.moveToFirst()

            // "a.b.c" is encoded as a * 1000000 + b * 1000 + c
            return cursor.getString(0)!!.split(".").let { splitted ->
                Array(maxOf(3, splitted.size)) { splitted.getOrNull(it)?.toInt() ?: 0 }
                    .fold(0) { acc, i -> acc * 1000 + i }
            }
        } catch (e: Exception) {
            Timber.e(e, "Unexpected error while retrieving version")
            // The error is logged and then rethrown, so callers of isSchemaUpdated see the failure
            // rather than a false.
            throw e
        } finally {
            cursor?.close()
        }
    }

/**
 * A table counts as corrupted when it is absent or has no rows; any query error counts as
 * corrupted too.
 */
internal fun SQLiteDatabase.isTableCorrupted(tableName: String): Boolean =
    isTableMissing(tableName) || isTableEmpty(tableName)

private fun SQLiteDatabase.isTableMissing(tableName: String): Boolean =
    try {
        // The name goes into a LIKE pattern, so '_' and '%' in it act as wildcards and the match
        // ignores ASCII case.
        rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name LIKE '$tableName'", null)
            ?.use { it.count == 0 } ?: true
    } catch (e: Exception) {
        true
    }

private fun SQLiteDatabase.isTableEmpty(tableName: String): Boolean =
    try {
        rawQuery("SELECT COUNT(*) FROM '$tableName'", null)
            ?.use { cursor -> !cursor.moveToFirst() || cursor.getInt(0) == 0 } ?: true
    } catch (e: Exception) {
        true
    }

/**
 * Valid only when the server timestamp row exists and holds a value above zero; a missing row, a
 * missing table or any error gives false.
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
 * The check passes when the nearby-radio query compiles and runs; its rows are never read.
 */
internal fun SQLiteDatabase.isGeolocationValid(): Boolean {
    var cursor: Cursor? = null
    try {
        val latitude = 41.158510
        val longitude = -8.633609
        val latitudeLow = 20.0
        val longitudeLow = 20.0

        val minLat = minOf(latitude + latitudeLow, 90.0)
        val maxLat = maxOf(latitude - latitudeLow, -90.0)
        val minLong = longitude - longitudeLow
        val maxLong = longitude + longitudeLow
        // Weights the longitude distance by cos²(latitude); at 41.16° this is about 0.57.
        val distLong = cos(Math.toRadians(latitude)).pow(2)

        // The order matches the ?1 to ?7 placeholders in the query below.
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
        cursor.moveToFirst()
    } catch (e: Exception) {
        Timber.d("Error validation Geolocation")
        e.printStackTrace()
        // Any failure in preparing or running the query reports the geolocation data as invalid.
        return false
    } finally {
        cursor?.close()
    }
    return true
}
