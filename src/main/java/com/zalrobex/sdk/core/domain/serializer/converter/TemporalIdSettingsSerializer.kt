/*
 * Converts TemporalIdSettings to and from a flat JSON object with the keys realAccountInfoEnabled,
 * canUseTemporalId and validDays. Serialization copies the three values under those keys.
 * Deserialization wraps the object in Settings, which reads each key once while it is constructed
 * and fills absent keys from the defaults, so a round trip returns the same values.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.TemporalIdSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class TemporalIdSettingsSerializer: ItemSerializer<TemporalIdSettings> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TemporalIdSettings? {
        // A null element yields null; any element that is not a JsonObject fails the cast with a
        // ClassCastException.
        return json?.let { Settings(it as JsonObject) }
    }

    override fun serialize(src: TemporalIdSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("realAccountInfoEnabled", it.realAccountInfoEnabled)
                addProperty("canUseTemporalId", it.canUseTemporalId)
                addProperty("validDays", it.validDays)
            }
        }
    }

    /**
     * A missing key takes that field's value from TemporalIdSettings.Default.
     */
    class Settings(json: JsonObject): TemporalIdSettings {
        override val realAccountInfoEnabled: Boolean =
            json.get("realAccountInfoEnabled")?.asBoolean ?: TemporalIdSettings.Default.realAccountInfoEnabled
        override val canUseTemporalId: Boolean =
            json.get("canUseTemporalId")?.asBoolean ?: TemporalIdSettings.Default.canUseTemporalId
        override val validDays: Int =
            json.get("validDays")?.asInt ?: TemporalIdSettings.Default.validDays
    }
}
