/*
 * Keeps trigger settings as JSON in the "TriggerSettings" string preference, holds an in-memory
 * copy, and tells registered callbacks about changes. The constructor warms the cache in a doAsync
 * block. getTriggerSettings is synchronized and goes from the cache to the stored JSON, parsed by
 * the nested serializer, and then to defaults with both triggers on. saveTriggerSettings updates
 * the cache at once, writes the JSON in the background and calls every registered callback.
 */
package com.zalrobex.sdk.core.repository.controller.event.settings

import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.weplansdk.PreferenceDataSource
import com.zalrobex.weplansdk.TriggerSettings
import com.zalrobex.weplansdk.TriggerSettingsRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class EventConfigurationDataRepository(
    private val preferencesManager: PreferenceDataSource
) : TriggerSettingsRepository {

    companion object {}

    /**
     * Stays null until a load succeeds or a save happens, so each read re-reads the preference
     * while nothing is stored.
     */
    private var cachedTriggerSettings: TriggerSettings? = null
    /**
     * Built on first use. Because fields without Expose are excluded, only the registered
     * hierarchy adapter writes the two boolean keys for any TriggerSettings implementation.
     */
    private val gsonLazy = lazy {
        GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(
                TriggerSettings::class.java,
                TriggerSettingsSerializer()
            )
            .create()
    }
    private val gson: Gson get() = gsonLazy.value

    /**
     * Returned when nothing is stored but never cached, so a later save or stored value takes its
     * place.
     */
    object DefaultTriggerSettings :
        TriggerSettings {
        override fun isBadAccuracyTriggerAvailable(): Boolean = true
        override fun isScanWifiTriggerAvailable(): Boolean = true
    }

    init {
        // Only fills the cache; the result is discarded.
        doAsync {
            getTriggerSettings()
        }
    }

    private val callbacks = mutableListOf<(TriggerSettings) -> Unit>()

    override fun addCallback(callback: (TriggerSettings) -> Unit) {
        // Settings are read inside doAsync. The callback is added and called once with those
        // settings inside uiThread, so a callback is registered only after that first read.
        doAsync {
            getTriggerSettings().let { settings ->
                uiThread {
                    callbacks.add(callback)
                    callback.invoke(settings)
                }
            }
        }
    }

    // Cached settings first, then stored ones, else the defaults.
    @Synchronized fun getTriggerSettings(): TriggerSettings =
        cachedTriggerSettings ?: loadTriggerSettings(preferencesManager)?.apply {
            // Assigned only when the load returns a non-null value.
            cachedTriggerSettings = this
        } ?: DefaultTriggerSettings

    private fun loadTriggerSettings(preferencesManager: PreferenceDataSource): TriggerSettings? {
        val rawTriggerSettings = preferencesManager.getStringPreference("TriggerSettings", "")
        return if (rawTriggerSettings.isNotEmpty()) {
            // The hierarchy adapter yields a JsonTriggerSettings. A stored object lacking scanWifi
            // or badAccuracy throws here, and the exception leaves getTriggerSettings.
            gson.fromJson(rawTriggerSettings, TriggerSettings::class.java)
        } else {
            null
        }
    }

    override fun saveTriggerSettings(triggerSettings: TriggerSettings) {
        // Set before the write is queued, so getTriggerSettings returns the new value even before
        // it is persisted.
        cachedTriggerSettings = triggerSettings
        doAsync {
            val serializedTriggerSettings = gson.toJson(triggerSettings, TriggerSettings::class.java)
            preferencesManager.saveStringPreference("TriggerSettings", serializedTriggerSettings)
        }
        // Callbacks run on the caller's thread, possibly before the preference write has finished.
        callbacks.forEach { it.invoke(triggerSettings) }
    }

    /**
     * Maps any TriggerSettings to {"scanWifi": bool, "badAccuracy": bool} and back.
     */
    class TriggerSettingsSerializer: JsonSerializer<TriggerSettings>, JsonDeserializer<TriggerSettings> {

        companion object {}

        class JsonTriggerSettings(jsonObject: JsonObject): TriggerSettings {
            private val scanWifiAvailable = jsonObject.get("scanWifi").asBoolean
            private val badAccuracyAvailable = jsonObject.get("badAccuracy").asBoolean

            override fun isScanWifiTriggerAvailable(): Boolean = scanWifiAvailable

            override fun isBadAccuracyTriggerAvailable(): Boolean = badAccuracyAvailable

        }

        override fun serialize(
            src: TriggerSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            return JsonObject().apply {
                // A null source yields an empty object, and loading that back fails for lack of
                // both keys.
                src?.let { settings ->
                    addProperty("scanWifi", settings.isScanWifiTriggerAvailable())
                    addProperty("badAccuracy", settings.isBadAccuracyTriggerAvailable())
                }
            }
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): TriggerSettings {
            // A non-object element fails this cast with an exception.
            return JsonTriggerSettings(json as JsonObject)
        }



    }
}
