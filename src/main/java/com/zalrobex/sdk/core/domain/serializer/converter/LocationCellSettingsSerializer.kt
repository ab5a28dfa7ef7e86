/*
 * Converts LocationCellSettings to a JSON object of four numeric settings and back, with reading
 * done lazily by JsonLocationCellSettings. Any setting missing from the JSON takes its value from
 * LocationCellSettings.Default, so a partial object still yields a complete settings value.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.LocationCellSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class LocationCellSettingsSerializer : ItemSerializer<LocationCellSettings> {

    companion object {}

    override fun serialize(
        src: LocationCellSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("locationMinAccuracy", it.locationMinAccuracy)
                // The JSON key names differ from the property names here and on the next line
                // (locationMaxElapsedTime, geohashLevel). Since deserialize reads the same keys,
                // both sides must change together.
                addProperty("locationMaxElapsedTime", it.locationMaxTimeElapsedMillis)
                addProperty("geohashLevel", it.locationGeohashLevel)
                addProperty("cellBanTime", it.cellBanTime)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): LocationCellSettings? {
        return json?.let {
            JsonLocationCellSettings(json as JsonObject)
        }
    }

    class JsonLocationCellSettings(json: JsonObject) : LocationCellSettings {
        override val locationMinAccuracy: Int by lazy {
            // get returns null for an absent key, which selects the default. For example,
            // {"geohashLevel": 7} yields level 7, with the other three values taken from Default.
            json.get("locationMinAccuracy")?.asInt ?: LocationCellSettings.Default.locationMinAccuracy
        }

        override val locationMaxTimeElapsedMillis: Int by lazy {
            json.get("locationMaxElapsedTime")?.asInt ?: LocationCellSettings.Default.locationMaxTimeElapsedMillis
        }

        override val locationGeohashLevel: Int by lazy {
            json.get("geohashLevel")?.asInt ?: LocationCellSettings.Default.locationGeohashLevel
        }

        override val cellBanTime: Long by lazy {
            json.get("cellBanTime")?.asLong ?: LocationCellSettings.Default.cellBanTime
        }
    }
}
