/*
 * Describes read access to a location fix: coordinates, accuracies, bearing, speed, time and flags
 * for which optional values are present. Default methods encode the position as a geohash, work
 * out a speed from two fixes when none is reported, and write JSON through a lazily built
 * serializer that `fromJson` also uses for reading.
 */
package com.zalrobex.sdk.core.domain.controller.data.location

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NetworkClient
import com.zalrobex.weplansdk.LocationDistance
import com.fonfon.kgeohash.GeoHash
import com.google.gson.reflect.TypeToken

interface LocationReadable {

    val client: NetworkClient
    val date: WeplanDate
    val provider: String?
    val accuracy: Float
    val verticalAccuracy: Float
    val bearing: Float
    val bearingAccuracyDegrees: Float
    val latitude: Double
    val longitude: Double
    val altitude: Double
    val speedInMetersPerSecond: Float

    val time: Long

    fun isValid(): Boolean

    fun hasAccuracy(): Boolean
    fun hasAltitude(): Boolean
    fun hasBearing(): Boolean
    fun hasBearingAccuracy(): Boolean
    fun hasSpeed(): Boolean
    fun hasVerticalAccuracy(): Boolean

    /**
     * `level` is passed straight to the geohash library as the precision of the hash.
     */
    fun toGeohash(level: Int): String {
        return GeoHash(latitude, longitude, level).toString()
    }

    fun speedFrom(previousLocation: LocationReadable): Float {
        return if (hasSpeed()) {
            speedInMetersPerSecond
        } else {
            // No reported speed: derive it from the distance between both locations and the elapsed time
            val sourceLocation = this
            val distance: Float = LocationDistance.getDistance(sourceLocation, previousLocation)
            // The absolute difference makes the order of the two fixes irrelevant, and the floor
            // of 1 ms prevents a division by zero for fixes with the same time.
            val time: Long = Math.max(
                1L,
                Math.abs(sourceLocation.date.millis - previousLocation.date.millis)
            )
            // Converts distance per millisecond to distance per second; for example, 50 over 10000
            // ms gives 50 × 1000 / 10000 = 5.
            distance * 1000f / time
        }
    }

    fun toJsonString(): String {
        return serializer.serialize(this)
    }

    companion object {
        private val serializer: CellSerializer<LocationReadable> by lazy { GsonFactory.createSerializer(LocationReadable::class.java) }
        private val listTypeToken = object : TypeToken<List<LocationReadable>>() {}

        /**
         * Null input returns null instead of calling the serializer.
         */
        fun fromJson(json: String?): LocationReadable? {
            return json?.let { serializer.deserialize(it) }
        }
    }
}
