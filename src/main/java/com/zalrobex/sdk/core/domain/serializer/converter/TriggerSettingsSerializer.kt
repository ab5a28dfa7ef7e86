/*
 * Converts TriggerSettings to and from a JSON object whose keys scanWifi and badAccuracy hold the
 * results of the two availability checks. Deserialization builds Settings, which caches both flags
 * at construction and answers the interface methods from them, so the JsonObject is not consulted
 * again.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.TriggerSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class TriggerSettingsSerializer: ItemSerializer<TriggerSettings> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TriggerSettings? {
        return json?.let { Settings(it as JsonObject) }
    }

    override fun serialize(src: TriggerSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null source returns null, not a JSON null element.
        return src?.let {
            JsonObject().apply {
                // The keys are shorter than the method names, and Settings reads the same two
                // keys, so renaming either side breaks the round trip.
                addProperty("scanWifi", it.isScanWifiTriggerAvailable())
                addProperty("badAccuracy", it.isBadAccuracyTriggerAvailable())
            }
        }
    }

    /**
     * A missing key falls back to the matching field of TriggerSettings.Default.
     */
    class Settings(json: JsonObject): TriggerSettings {
        private val scanWifi: Boolean =
            json.get("scanWifi")?.asBoolean ?: TriggerSettings.Default.isScanWifiTriggerAvailable()
        private val badAccuracy: Boolean =
            json.get("badAccuracy")?.asBoolean ?: TriggerSettings.Default.isBadAccuracyTriggerAvailable()

        override fun isScanWifiTriggerAvailable(): Boolean = scanWifi

        override fun isBadAccuracyTriggerAvailable(): Boolean = badAccuracy
    }
}
