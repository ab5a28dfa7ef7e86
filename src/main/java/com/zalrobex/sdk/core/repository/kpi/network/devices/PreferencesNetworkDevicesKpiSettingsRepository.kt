/*
 * Stores network-device KPI settings as one JSON string in a preference store and keeps the last
 * value read or written in memory. getSettings returns the cached value. Otherwise readSettings
 * parses the stored string through a shared Gson, whose adapter reads and writes the settings as
 * an object with "delay" and "timeout" keys. setSettings writes that JSON and then replaces the
 * cache.
 */
package com.zalrobex.sdk.core.repository.kpi.network.devices

import com.zalrobex.weplansdk.NetworkDevicesKpiSettingsRepository
import com.zalrobex.weplansdk.NetworkDevicesSettings
import com.zalrobex.weplansdk.PreferenceDataSource
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class PreferencesNetworkDevicesKpiSettingsRepository(
    private val preferencesManager: PreferenceDataSource
): NetworkDevicesKpiSettingsRepository {

    private var cachedSettings: NetworkDevicesSettings? = null

    override fun getSettings(): NetworkDevicesSettings = cachedSettings ?: readSettings()

    private fun readSettings(): NetworkDevicesSettings {
        val data = preferencesManager.getStringPreference(SETTINGS_FIELD, "")
        // Default is returned without being cached, so every call reads the preferences again
        // until settings are saved or a stored value is parsed.
        if (data.isEmpty()) return NetworkDevicesSettings.Default

        cachedSettings = gsonValue.fromJson(data, NetworkDevicesSettings::class.java)
        return cachedSettings!!
    }

    override fun setSettings(settings: NetworkDevicesSettings) {
        val data = gsonValue.toJson(settings, NetworkDevicesSettings::class.java)
        preferencesManager.saveStringPreference(SETTINGS_FIELD, data)
        // The cache keeps the caller's own instance rather than a parsed copy, so getSettings
        // returns exactly what was set.
        cachedSettings = settings
    }

    companion object {

        private const val SETTINGS_FIELD = "NetworkDevicesSettings"
        /**
         * Created on first use and shared by every repository instance. The type-hierarchy adapter
         * handles NetworkDevicesSettings and its subtypes itself, so the Expose filter does not
         * strip their values.
         */
        private val globalGson by lazy {
            return@lazy GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(NetworkDevicesSettings::class.java, NetworkDevicesSettingsSerializer())
                .create()
        }

        private val gsonValue: Gson get() = globalGson

    }

    class NetworkDevicesSettingsSerializer : JsonDeserializer<NetworkDevicesSettings?>,
        JsonSerializer<NetworkDevicesSettings?> {
        class JsonNetworkDevicesSettings(json: JsonObject) : NetworkDevicesSettings {
            /**
             * Keys are read lazily: a missing or non-numeric key only fails when its getter is
             * first called, not when the JSON is parsed.
             */
            private val timeoutValue: Int by lazy { json["timeout"].asInt }
            private val delayValue: Long by lazy { json["delay"].asLong }

            override fun getDelay(): Long = delayValue
            override fun getTimeout(): Int = timeoutValue
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): NetworkDevicesSettings? {
            // A null element gives null, and any element that is not a JSON object fails the cast.
            return json?.let { JsonNetworkDevicesSettings(it as JsonObject) }
        }

        override fun serialize(
            src: NetworkDevicesSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {

            if (src == null) return null

            val jsonObject = JsonObject()
            // These keys match the ones JsonNetworkDevicesSettings reads, e.g. delay 500 and
            // timeout 3000 are written as {"delay":500,"timeout":3000}.
            jsonObject.addProperty("delay", src.getDelay())
            jsonObject.addProperty("timeout", src.getTimeout())

            return jsonObject
        }

    }

}
