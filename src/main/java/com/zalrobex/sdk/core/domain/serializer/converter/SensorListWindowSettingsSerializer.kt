/*
 * Converts SensorListWindowSettings to and from a Gson JsonObject. Serializing writes each setting
 * under a fixed key and stores sensor types as a list of their sensor names. Deserializing wraps
 * the object in a view that reads each key lazily and uses SensorListWindowSettings.Default for
 * any missing numeric key. Both directions share one Gson instance and one List<String> type token
 * from the companion object.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.SensorListWindowSettings
import com.zalrobex.weplansdk.SensorType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SensorListWindowSettingsSerializer: ItemSerializer<SensorListWindowSettings> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SensorListWindowSettings? {
        // A null element gives null, and anything else must be a JsonObject or the cast throws.
        return json?.run { SensorListWindowSettingsSerializer.JsonSensorListWindowSettings(this as JsonObject) }
    }

    override fun serialize(src: SensorListWindowSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let { sensorListSettings ->
            JsonObject().apply {
                this.addProperty("windowDuration", sensorListSettings.windowDurationInSeconds)
                this.addProperty("sensorDelay", sensorListSettings.sensorDelayInMicroSeconds)
                // Sensor types are written as their sensorName strings, which
                // JsonSensorListWindowSettings turns back with SensorType.fromSensorName.
                this.add("sensorTypeList", gson.toJsonTree(sensorListSettings.sensorTypeList
                    .map { it.sensorName }, sensorArrayListType))
                this.addProperty("percentileStrictStill", sensorListSettings.strictStillPercentile)
                this.addProperty("percentileSoftStill", sensorListSettings.softStillPercentile)
                this.addProperty("percentileWalking", sensorListSettings.walkingPercentile)
            }
        }
    }

    class JsonSensorListWindowSettings(json: JsonObject): SensorListWindowSettings {
        /**
         * Each property is parsed from the wrapped object on first access and then cached, so a
         * badly typed value only fails when that property is first read.
         */
        override val windowDurationInSeconds: Int by lazy {
            json["windowDuration"]?.asInt ?: SensorListWindowSettings.Default.windowDurationInSeconds
        }
        override val sensorDelayInMicroSeconds: Int by lazy {
            json["sensorDelay"]?.asInt ?: SensorListWindowSettings.Default.sensorDelayInMicroSeconds
        }
        override val sensorTypeList: List<SensorType> by lazy {
            // Decodes the array as a List<String> using the shared type token, then maps each name
            // back to a SensorType.
            gson.fromJson<List<String>>(json.getAsJsonArray("sensorTypeList"), sensorArrayListType)
                .map { SensorType.fromSensorName(it) }
        }
        override val strictStillPercentile: Double by lazy {
            json["percentileStrictStill"]?.asDouble ?: SensorListWindowSettings.Default.strictStillPercentile
        }
        override val softStillPercentile: Double by lazy {
            json["percentileSoftStill"]?.asDouble ?: SensorListWindowSettings.Default.softStillPercentile
        }
        override val walkingPercentile: Double by lazy {
            json["percentileWalking"]?.asDouble ?: SensorListWindowSettings.Default.walkingPercentile
        }
    }

    companion object {
        /**
         * Built on first use and shared by every serializer and settings instance.
         */
        private val gson: Gson by lazy { GsonBuilder().create() }
        private val sensorArrayListType = object: TypeToken<List<String>>(){}.type
    }

}
