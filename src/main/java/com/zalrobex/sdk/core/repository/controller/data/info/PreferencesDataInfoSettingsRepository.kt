/*
 * Keeps the data-info settings in memory and saves them as JSON in a string preference. Reads
 * check the in-memory copy first, then the stored JSON, then the built-in defaults. Writes replace
 * the in-memory copy at once and save to preferences asynchronously. A nested adapter writes only
 * the delete flag and the valid days, and reads them back into a view that takes any missing field
 * from the defaults.
 */
package com.zalrobex.sdk.core.repository.controller.data.info

import com.zalrobex.utils.async.doAsync
import com.zalrobex.weplansdk.DataInfoSettings
import com.zalrobex.weplansdk.DataInfoSettingsRepository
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

internal class PreferencesDataInfoSettingsRepository(private val preferencesManager: PreferenceDataSource) :
    DataInfoSettingsRepository {

    /**
     * Holds the last settings loaded or set, and is null until one of those happens.
     */
    private var cachedSettings: DataInfoSettings? = null
    /**
     * Built on first use. Its hierarchy adapter sends every DataInfoSettings implementation to
     * DataInfoSettingsSerializer.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(
                DataInfoSettings::class.java,
                DataInfoSettingsSerializer()
            )
            .create()
    }

    private fun loadSettings(preferencesManager: PreferenceDataSource): DataInfoSettings? {
        // An empty stored string means nothing was saved, so null is returned without parsing.
        val json = preferencesManager.getStringPreference(DATA_INFO_SETTINGS_PREFERENCE_KEY, "")
        return if (json.isNotEmpty()) gson.fromJson(json, DataInfoSettings::class.java) else null
    }

    override fun getSettings(): DataInfoSettings {
        // Only a successful load is cached. When nothing is stored, the defaults are returned
        // without being cached, so each call reads preferences again until settings are set.
        return cachedSettings ?: loadSettings(preferencesManager)?.also {
            cachedSettings = it
        } ?: DataInfoSettings.DataInfoSettingsDefaults
    }

    override fun setSettings(settings: DataInfoSettings) {
        // The cache is updated before the asynchronous save, so getSettings returns the new value
        // at once, even before the write finishes.
        cachedSettings = settings
        doAsync {
            preferencesManager.saveStringPreference(DATA_INFO_SETTINGS_PREFERENCE_KEY, gson.toJson(settings, DataInfoSettings::class.java))
        }
    }

    internal class DataInfoSettingsSerializer : JsonSerializer<DataInfoSettings>, JsonDeserializer<DataInfoSettings> {

        override fun serialize(src: DataInfoSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return src?.let {
                JsonObject().apply {
                    // These key names must match the ones JsonDataInfoSettings reads.
                    addProperty("deleteEnabled", it.isDeleteOld)
                    addProperty("validDays", it.validDays)
                }
            }
        }

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DataInfoSettings? {
            // The element must be a JSON object, because other kinds fail the cast.
            return json?.let { JsonDataInfoSettings(it as JsonObject) }
        }

        class JsonDataInfoSettings(json: JsonObject) : DataInfoSettings {

            /**
             * Each field falls back on its own, so {"validDays":7} gives the default delete flag
             * and 7 valid days.
             */
            private val deleteEnabled = json["deleteEnabled"]?.asBoolean ?: DataInfoSettings.DataInfoSettingsDefaults.isDeleteOld
            private val deleteValidDays = json["validDays"]?.asInt ?: DataInfoSettings.DataInfoSettingsDefaults.validDays

            override val isDeleteOld: Boolean get() = deleteEnabled
            override val validDays: Int get() = deleteValidDays
        }
    }

    companion object {
        private const val DATA_INFO_SETTINGS_PREFERENCE_KEY: String = "DataInfoSettings"
    }
}
