/*
 * Writes a LocationReadable as a JSON object and reads it back as a JsonLocation. Coordinates,
 * both times, the validity flag and the client are always written, while each optional measurement
 * is written only when its has-check passes. On reading, each has-check is answered by whether its
 * key is present, so a round trip keeps which measurements existed. Missing numbers become zero,
 * and every value is parsed once in the JsonLocation constructor.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.weplansdk.NetworkClient
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class LocationSerializer : ItemSerializer<LocationReadable> {

    override fun serialize(
        src: LocationReadable?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        // A null location produces no element at all, unlike the other serializers, which return
        // an empty object.
        if (src == null) return null

        return JsonObject().apply {
            addProperty("latitude", src.latitude)
            addProperty("longitude", src.longitude)
            // time goes under "elapsedTime" and the date's millis under "timestamp"; JsonLocation
            // reads them back from those same keys.
            addProperty("elapsedTime", src.time)
            addProperty("timestamp", src.date.millis)

            // Leaving the key out, rather than writing zero, is what lets JsonLocation report
            // hasAltitude() as false; the same holds for each guarded field below.
            if (src.hasAltitude()) {
                addProperty("altitude", src.altitude)
            }

            if (src.hasSpeed()) {
                addProperty("speed", src.speedInMetersPerSecond)
            }

            if (src.hasAccuracy()) {
                addProperty("accuracy", src.accuracy)
            }

            src.provider?.also {
                addProperty("provider", it)
            }

            if (src.hasBearing()) {
                addProperty("bearing", src.bearing)
            }

            if (src.hasBearingAccuracy()) {
                addProperty("bearingAccuracy", src.bearingAccuracyDegrees)
            }

            if (src.hasVerticalAccuracy()) {
                addProperty("verticalAccuracy", src.verticalAccuracy)
            }

            // Storing the flag keeps the writer's validity; without it the reader works validity
            // out from elapsed time instead.
            addProperty("isValid", src.isValid())

            // The client is stored as its value and mapped back with NetworkClient.fromValue.
            addProperty("client", src.client.value)
        }
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): LocationReadable {
        // A non-object element makes this cast throw.
        return JsonLocation(json as JsonObject)
    }

    class JsonLocation(jsonObject: JsonObject) : LocationReadable {

        /**
         * Absent coordinates read as 0.0 instead of failing, so an empty object still yields a
         * location at 0.0, 0.0 with time 0.
         */
        override val latitude: Double =
            jsonObject["latitude"]?.asDouble ?: 0.0

        override val longitude: Double =
            jsonObject["longitude"]?.asDouble ?: 0.0

        /**
         * The flag depends only on whether the key exists, so a stored altitude of 0 still counts
         * as present.
         */
        private val hasAltitude: Boolean =
            jsonObject.has("altitude")
        override val altitude: Double =
            jsonObject["altitude"]?.asDouble ?: 0.0

        private val hasSpeed: Boolean =
            jsonObject.has("speed")
        override val speedInMetersPerSecond: Float =
            jsonObject["speed"]?.asFloat ?: 0f

        private val hasAccuracy: Boolean =
            jsonObject.has("accuracy")
        override val accuracy: Float =
            jsonObject["accuracy"]?.asFloat ?: 0f

        override val time: Long =
            jsonObject["elapsedTime"]?.asLong ?: 0L

        /**
         * A missing timestamp gives a date at epoch millis 0.
         */
        override val date: WeplanDate =
            WeplanDate(jsonObject["timestamp"]?.asLong ?: 0L)

        override val provider: String? = jsonObject["provider"]?.asString

        override val bearing: Float =
            jsonObject["bearing"]?.asFloat ?: 0f
        /**
         * Set from key presence, not from the bearing value, so a stored bearing of 0f still
         * reports hasBearing() as true.
         */
        private val hasBearing: Boolean =
            jsonObject.has("bearing")

        private val hasBearingAccuracy: Boolean =
            jsonObject.has("bearingAccuracy")
        override val bearingAccuracyDegrees: Float =
            jsonObject["bearingAccuracy"]?.asFloat ?: 0f

        private val hasVerticalAccuracy: Boolean =
            jsonObject.has("verticalAccuracy")
        override val verticalAccuracy: Float =
            jsonObject["verticalAccuracy"]?.asFloat ?: 0f

        // Without a stored flag, a location counts as valid while its elapsed time is below the default maximum
        private val valid: Boolean =
            jsonObject["isValid"]?.asBoolean ?: (time < WeplanLocationSettings.Default.maxElapsedTime)

        /**
         * A missing client key falls back to NetworkClient.Unknown.
         */
        override val client: NetworkClient =
            jsonObject["client"]?.asString?.let { NetworkClient.fromValue(it) } ?: NetworkClient.Unknown

        override fun hasAltitude(): Boolean = hasAltitude

        override fun hasSpeed(): Boolean = hasSpeed

        override fun hasAccuracy(): Boolean = hasAccuracy

        override fun hasBearing(): Boolean = hasBearing

        override fun hasBearingAccuracy(): Boolean = hasBearingAccuracy

        override fun hasVerticalAccuracy(): Boolean = hasVerticalAccuracy

        override fun isValid(): Boolean = valid

    }
}
