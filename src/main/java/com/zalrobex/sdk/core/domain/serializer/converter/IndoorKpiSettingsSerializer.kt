/*
 * Converts indoor KPI settings, a pair of base and sensor sub-settings, to and from a JSON object
 * with "base" and "sensor" entries. Each sub-object is encoded and decoded through a lazily built
 * companion Gson, which registers the nested IndoorKpiBaseSerializer for IndoorBaseSettings. A
 * missing sub-object reads back as IndoorBaseSettings.Default or
 * IndoorSensorSettings.DefaultIndoorSensor.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.IndoorBaseSettings
import com.zalrobex.weplansdk.IndoorKpiSettings
import com.zalrobex.weplansdk.IndoorSensorSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class IndoorKpiSettingsSerializer : ItemSerializer<IndoorKpiSettings> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): IndoorKpiSettings? {
        return json?.let { JsonIndoorKpiSettings(it as JsonObject) }
    }

    override fun serialize(
        src: IndoorKpiSettings?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                // registerTypeAdapter matches only the exact registered type, so passing
                // IndoorBaseSettings::class.java as the declared type is what sends the value
                // through IndoorKpiBaseSerializer whatever its runtime class.
                add("base", gson.toJsonTree(it.base, IndoorBaseSettings::class.java))
                add("sensor", gson.toJsonTree(it.sensor, IndoorSensorSettings::class.java))
            }
        }
    }

    private class JsonIndoorKpiSettings(json: JsonObject): IndoorKpiSettings {
        /**
         * Both sub-settings are decoded at construction, and a "base" value that is not a JSON
         * object makes asJsonObject throw IllegalStateException.
         */
        override val base: IndoorBaseSettings = json["base"]
            ?.asJsonObject
            ?.let { gson.fromJson(it, IndoorBaseSettings::class.java) }
            ?: IndoorBaseSettings.Default

        override val sensor: IndoorSensorSettings = json["sensor"]
            ?.asJsonObject
            ?.let { gson.fromJson(it, IndoorSensorSettings::class.java) }
            ?: IndoorSensorSettings.DefaultIndoorSensor
    }

    /**
     * Writes and reads only the single "wifiScanBanTime" field of the base settings.
     */
    class IndoorKpiBaseSerializer : JsonSerializer<IndoorBaseSettings>, JsonDeserializer<IndoorBaseSettings> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): IndoorBaseSettings? {
            return json?.let { JsonBaseSettings(it as JsonObject) }
        }

        override fun serialize(
            src: IndoorBaseSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    addProperty("wifiScanBanTime", src.wifiScanBanTime)
                }
            }
        }

        private class JsonBaseSettings(json: JsonObject): IndoorBaseSettings {

            /**
             * The value is parsed on first access and then cached, so the JSON is not read until
             * wifiScanBanTime is asked for. A missing key falls back to the Default ban time.
             */
            private val wifiScanBanTimeLazy: Lazy<Long> = lazy { json["wifiScanBanTime"]?.asLong ?: IndoorBaseSettings.Default.wifiScanBanTime }
            private fun readWifiScanBanTime(): Long {
                return wifiScanBanTimeLazy.value
            }

            override val wifiScanBanTime: Long
                get() = readWifiScanBanTime()
        }

        private companion object
    }

    private companion object {
        /**
         * by lazy builds this Gson on first use and, in Kotlin's default synchronized mode, only
         * once.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                .registerTypeAdapter(IndoorBaseSettings::class.java, IndoorKpiBaseSerializer())
                .create()
        }
    }
}
