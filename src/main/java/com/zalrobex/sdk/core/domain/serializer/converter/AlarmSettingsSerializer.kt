/*
 * Converts alarm scheduling settings to and from a flat Gson JsonObject. deserialize wraps the
 * object in JsonAlarmSettings, which reads every key once at construction and uses a default for
 * each missing one. serialize writes the same five keys back, so a written object reads back with
 * equal values. The three sync delays use keys without the Millis suffix of their properties, so
 * key names can't be taken from the property names.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.AlarmIntervalType
import com.zalrobex.weplansdk.AlarmSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class AlarmSettingsSerializer : ItemSerializer<AlarmSettings> {
    class JsonAlarmSettings(json: JsonObject) : AlarmSettings {
        override val intervalAlarmMinutes: Int =
            json["intervalAlarmMinutes"]?.asInt ?: AlarmSettings.Default.intervalAlarmMinutes
        /**
         * The elvis comes after let, so it covers both a missing key and a null from
         * AlarmIntervalType.get. The fallback is AlarmIntervalType.Default, not the value held in
         * AlarmSettings.Default.
         */
        override val intervalAlarmType: AlarmIntervalType = json["intervalAlarmType"]?.let {
            AlarmIntervalType.get(it.asInt)
        } ?: AlarmIntervalType.Default
        override val syncAlarmFirstDelayMillis: Long =
            json["syncAlarmFirstDelay"]?.asLong ?: AlarmSettings.Default.syncAlarmFirstDelayMillis
        override val syncAlarmDefaultDelayMillis: Long =
            json["syncAlarmDefaultDelay"]?.asLong ?: AlarmSettings.Default.syncAlarmDefaultDelayMillis
        override val syncAlarmDeadlineMillis: Long =
            json["syncAlarmDeadline"]?.asLong ?: AlarmSettings.Default.syncAlarmDeadlineMillis
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): AlarmSettings? {
        // A null element gives null, and a non-object element fails the cast with
        // ClassCastException.
        return json?.let { JsonAlarmSettings(it as JsonObject) }
    }

    override fun serialize(
        src: AlarmSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.let { item ->
            JsonObject().apply {
                addProperty("intervalAlarmMinutes", item.intervalAlarmMinutes)
                addProperty("intervalAlarmType", item.intervalAlarmType.getValue())
                addProperty("syncAlarmFirstDelay", item.syncAlarmFirstDelayMillis)
                addProperty("syncAlarmDefaultDelay", item.syncAlarmDefaultDelayMillis)
                addProperty("syncAlarmDeadline", item.syncAlarmDeadlineMillis)
            }
        }
    }
}
