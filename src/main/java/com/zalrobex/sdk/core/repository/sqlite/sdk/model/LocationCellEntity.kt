/*
 * Maps one location sample onto a row of "location_cell". Besides the shared event columns, it
 * stores the serving cell id and a geohash of the sample's position, with precision taken from
 * LocationCellSettings.Default. A missing cell gives 0, and a missing location gives an empty
 * geohash. geohash in the companion is self-contained and can be called without an entity.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.LocationCellSettings
import com.zalrobex.weplansdk.LocationCellSyncable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One row per location sample, keyed by its serving cell and the geohash of where it was taken, so
 * the newest sample of a cell in one area can be looked up.
 */
@DatabaseTable(tableName = "location_cell")
class LocationCellEntity : EventSyncableEntity<LocationCellSyncable>(), LocationCellSyncable {

    @DatabaseField(columnName = "cell_id")
    private var cellId: Long = 0

    @DatabaseField(columnName = "geohash")
    private var geohash: String = ""

    override fun setCustomData(syncableInfo: LocationCellSyncable) {
        // With no cell environment or no primary cell, the id is 0.
        cellId = syncableInfo.cellEnvironment?.primaryCell?.cellId ?: 0
        geohash = syncableInfo.location?.let {
            // The length comes from the default settings, not from any per-sample settings.
            geohash(it.latitude, it.longitude, LocationCellSettings.Default.locationGeohashLevel)
        } ?: ""
    }

    companion object {
        /**
         * The standard geohash alphabet, which leaves out a, i, l and o.
         */
        private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

        /** The standard geohash of a point: bits alternate longitude and latitude, five to a character. */
        fun geohash(latitude: Double, longitude: Double, length: Int): String {
            var lat = -90.0 to 90.0
            var lon = -180.0 to 180.0
            val hash = StringBuilder()
            var bit = 0
            var index = 0
            var evenBit = true
            // Runs until the hash has the requested length. A length of 0 or less returns "".
            while (hash.length < length) {
                val range = if (evenBit) lon else lat
                val value = if (evenBit) longitude else latitude
                val mid = (range.first + range.second) / 2
                index = index shl 1
                // A value exactly at the midpoint counts as the upper half.
                val upper = value >= mid
                if (upper) index = index or 1
                val half = if (upper) mid to range.second else range.first to mid
                if (evenBit) lon = half else lat = half
                evenBit = !evenBit
                // Every five bits make one character. Example: latitude 0, longitude 0 gives bits
                // 1,1,0,0,0, which is index 24 and the character "s".
                if (++bit == 5) {
                    hash.append(BASE32[index])
                    bit = 0
                    index = 0
                }
            }
            return hash.toString()
        }
    }
}
