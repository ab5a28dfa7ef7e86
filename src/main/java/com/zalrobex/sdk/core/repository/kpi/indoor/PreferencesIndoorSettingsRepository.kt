/*
 * Stores indoor settings as two separate string preferences, one for the base settings and one for
 * sensor acquisition, and caches their combination in memory. getSettings builds an
 * IndoorSettingsBundle from both on first use, substituting defaults for anything absent;
 * setSettings writes both halves and then replaces the cache. The base half is encoded by the
 * shared gson instance through IndoorKpiBaseSerializer, while the sensor half uses its own
 * toJsonString and fromJsonString.
 */
package com.zalrobex.sdk.core.repository.kpi.indoor

import com.zalrobex.weplansdk.IndoorBaseSettings
import com.zalrobex.weplansdk.IndoorSettings
import com.zalrobex.weplansdk.IndoorSettingsRepository
import com.zalrobex.weplansdk.PreferenceDataSource
import com.zalrobex.weplansdk.SensorAcquisitionSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

internal class PreferencesIndoorSettingsRepository(
    private val preferencesManager: PreferenceDataSource
) : IndoorSettingsRepository {

    /**
     * Null until the first getSettings or setSettings; after that only setSettings replaces it.
     */
    private var settings: IndoorSettings? = null

    override fun getSettings(): IndoorSettings {
        if (settings == null) {
            // Each half is loaded independently, so a missing base preference does not stop a
            // stored sensor preference from being used, and vice versa.
            settings = IndoorSettingsBundle(
                indoor = loadIndoorSettings(),
                sensorSettings = loadSensorSettings()
            )
        }

        return settings!! // Checked above
    }

    private fun saveIndoorSettings(indoorSettings: IndoorBaseSettings) {

        preferencesManager.saveStringPreference(
            INDOOR_KPI_BASE_SETTINGS_KEY,
            gson.toJson(indoorSettings, IndoorBaseSettings::class.java)
        )
    }

    private fun saveSensorSettings(sensorAcquisitionSettings: SensorAcquisitionSettings) {

        // Sensor settings bypass gson and rely on their own string form, which loadSensorSettings
        // reads back with fromJsonString.
        preferencesManager.saveStringPreference(
            INDOOR_SENSOR_SETTINGS_KEY,
            sensorAcquisitionSettings.toJsonString()
        )
    }

    override fun setSettings(settings: IndoorSettings) {
        saveIndoorSettings(settings.indoorSettings)
        saveSensorSettings(settings.sensorSettings)
        // Assigned after both writes, so if either write throws, the cache keeps the previous
        // settings.
        this.settings = settings
    }

    private fun loadIndoorSettings(): IndoorBaseSettings {
        val settingString = preferencesManager.getStringPreference(
            INDOOR_KPI_BASE_SETTINGS_KEY,
            ""
        )

        return when (settingString.isNotEmpty()) {
            true -> gson.fromJson(
                settingString,
                IndoorBaseSettings::class.java
            )

            // An empty string means no base settings were saved under this key.
            false -> IndoorBaseSettings.Default
        }
    }

    private fun loadSensorSettings(): SensorAcquisitionSettings {
        val settingString = preferencesManager.getStringPreference(
            INDOOR_SENSOR_SETTINGS_KEY,
            ""
        )

        return when (settingString.isNotEmpty()) {
            // A stored string that fromJsonString cannot turn into settings also falls back to the
            // default.
            true -> SensorAcquisitionSettings.fromJsonString(settingString) ?: SensorAcquisitionSettings.Default
            false -> SensorAcquisitionSettings.Default
        }
    }

    companion object {
        private const val INDOOR_KPI_BASE_SETTINGS_KEY = "IndoorBaseSettings"
        private const val INDOOR_SENSOR_SETTINGS_KEY = "IndoorSensorSettings"

        /**
         * A hierarchy adapter makes every IndoorBaseSettings implementation go through
         * IndoorKpiBaseSerializer. This includes JsonIndoorKpiBaseSettings, which would otherwise
         * have no Expose fields to write.
         */
        private val gson: Gson by lazy {
            // Built on the first save or load of the base settings.
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(IndoorBaseSettings::class.java, IndoorKpiBaseSerializer())
                .create()
        }
    }

    class IndoorKpiBaseSerializer :
        JsonSerializer<IndoorBaseSettings>,
        JsonDeserializer<IndoorBaseSettings> {

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): IndoorBaseSettings? {
            return json?.let {
                // Expects a JSON object; the cast fails for any other element type.
                JsonIndoorKpiBaseSettings(it as JsonObject)
            }
        }

        override fun serialize(
            src: IndoorBaseSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            // A null source gives a null element; otherwise the object holds only wifiScanBanTime,
            // the one field this serializer writes.
            return src?.let {
                JsonObject().apply {
                    addProperty("wifiScanBanTime", it.wifiScanBanTime)
                }
            }

        }

        class JsonIndoorKpiBaseSettings(json: JsonObject) : IndoorBaseSettings {

            /**
             * Read on first access rather than at construction, so the JsonObject is kept until
             * then; a missing key takes the value from IndoorBaseSettings.Default.
             */
            override val wifiScanBanTime: Long by lazy {
                json.get("wifiScanBanTime")?.asLong ?: IndoorBaseSettings.Default.wifiScanBanTime
            }
        }
    }

    /**
     * Plain holder pairing the two halves that are loaded and saved under separate keys.
     */
    class IndoorSettingsBundle(
        indoor: IndoorBaseSettings,
        sensorSettings: SensorAcquisitionSettings
    ) : IndoorSettings {
        override val indoorSettings: IndoorBaseSettings = indoor
        override val sensorSettings: SensorAcquisitionSettings = sensorSettings
    }
}
