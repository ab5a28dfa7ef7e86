/*
 * Keeps temporal-id settings as JSON in the "TemporalIdSettings" preference through a Gson shared
 * by every instance, with an in-memory copy. The settings getter returns the cached value, or else
 * parses and caches the stored JSON, or else falls back to TemporalIdSettings.Default without
 * caching it. saveSettings replaces the cache and writes the JSON on the calling thread. The
 * serializer stores realAccountInfoEnabled and validDays, and reading fills any missing key from
 * Default.
 */
package com.zalrobex.sdk.core.repository.identity.temporal

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.PreferenceDataSource
import com.zalrobex.weplansdk.TemporalIdSettings
import com.zalrobex.weplansdk.TemporalIdSettingsRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PreferencesTemporalIdSettingsRepository(
    private val preferencesManager: PreferenceDataSource
) : TemporalIdSettingsRepository<TemporalIdSettings> {

    companion object {
        /**
         * Held in the companion, so all repositories share one instance, created on first use.
         */
        private val gsonLazy = lazy {
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(
                    TemporalIdSettings::class.java,
                    TemporalIdSettingsSerializer()
                )
                .create()
        }
        private val gson: Gson get() = gsonLazy.value
    }

    /**
     * Null until a stored value is loaded or a save happens.
     */
    private var cachedSettings: TemporalIdSettings? = null

    override val settings: TemporalIdSettings
        get() = cachedSettings ?: loadSettings()?.let {
                cachedSettings = it
                it
            } ?: TemporalIdSettings.Default

    override fun saveSettings(settings: TemporalIdSettings) {
        cachedSettings = settings
        gson.toJson(settings, TemporalIdSettings::class.java).also {
            preferencesManager.saveStringPreference("TemporalIdSettings", it)
        }
    }

    private fun loadSettings(): TemporalIdSettings? {
        // An empty result means nothing is stored, and the getter then falls back to Default.
        val jsonSettings = preferencesManager.getStringPreference("TemporalIdSettings", "")
        return if (jsonSettings.isNotEmpty()) {
            gson.fromJson(jsonSettings, TemporalIdSettings::class.java)
        } else null
    }

    class TemporalIdSettingsSerializer : ItemSerializer<TemporalIdSettings> {

        companion object;

        override fun serialize(
            src: TemporalIdSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            // A null source gives a null element instead of an empty object.
            return src?.let {
                JsonObject().apply {
                    addProperty("realAccountInfoEnabled", it.realAccountInfoEnabled)
                    addProperty("validDays", it.validDays)
                }
            }
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): TemporalIdSettings? {
            // A null element returns null, and any element that is not an object fails the cast
            // with an exception.
            val jsonSettings = json as JsonObject? ?: return null
            return JsonTemporalIdSettings(jsonSettings)
        }


        class JsonTemporalIdSettings(json: JsonObject): TemporalIdSettings {

            override val realAccountInfoEnabled: Boolean
            override val validDays: Int

            init {
                // Each key falls back on its own. For example, {"validDays": 30} gives validDays
                // 30 and realAccountInfoEnabled from Default.
                realAccountInfoEnabled = json.get("realAccountInfoEnabled")?.asBoolean
                    ?: TemporalIdSettings.Default.realAccountInfoEnabled
                validDays = json.get("validDays")?.asInt
                    ?: TemporalIdSettings.Default.validDays
            }

            /**
             * Neither written nor read as JSON, so it always equals the Default value.
             */
            override val canUseTemporalId: Boolean = TemporalIdSettings.Default.canUseTemporalId
        }


    }
}
