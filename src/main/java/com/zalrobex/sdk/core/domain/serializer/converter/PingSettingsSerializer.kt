/*
 * Converts ping settings to and from a JSON object for Gson. Deserializing wraps the object in
 * JsonPingSettings, which reads every key once at construction and uses the matching
 * PingSettings.Default value for any absent key. Serializing writes the same six keys and turns
 * the interval from seconds into milliseconds, and both directions share the Gson instance and
 * list type held in the companion object.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.PingSettings
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class PingSettingsSerializer: ItemSerializer<PingSettings> {

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): PingSettings? {
        if (json == null) return null

        // The cast throws ClassCastException when the element is a JSON array or primitive rather
        // than an object.
        return JsonPingSettings(json as JsonObject)
    }

    override fun serialize(src: PingSettings?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        if (src == null) return null

        val rootJson = JsonObject()

        rootJson.add("urlList", gson.toJsonTree(src.urlList, urlListType))
        rootJson.addProperty("count", src.count)
        // Math.round on a Double gives a Long, so 1.5 seconds is stored as 1500 and 0.0004 seconds
        // as 0; reading divides by 1000, so 1500 comes back as 1.5.
        rootJson.addProperty("intervalMillis", Math.round(src.intervalSeconds * 1000))
        rootJson.addProperty("banTimeMinutes", src.banTimeMinutes)
        rootJson.addProperty("saveRecords", src.saveRecords)
        rootJson.addProperty("packetSize", src.packetSize)

        return rootJson
    }

    class JsonPingSettings(json: JsonObject) : PingSettings {

        /**
         * getAsJsonArray returns null for a missing key and Gson then returns null, so the default
         * list is used.
         */
        override val urlList: List<String> = gson.fromJson(json.getAsJsonArray("urlList"), urlListType) ?: PingSettings.Default.urlList
        override val count: Int = json["count"]?.asInt ?: PingSettings.Default.count
        // Stored in milliseconds, exposed in seconds
        override val intervalSeconds: Double = json["intervalMillis"]?.let {it.asInt / 1000.toDouble()} ?: PingSettings.Default.intervalSeconds
        override val banTimeMinutes: Int = json["banTimeMinutes"]?.asInt ?: PingSettings.Default.banTimeMinutes
        override val saveRecords: Boolean = json["saveRecords"]?.asBoolean ?: PingSettings.Default.saveRecords
        override val packetSize: Int = json["packetSize"]?.asInt ?: PingSettings.Default.packetSize

    }

    companion object {

        private val gsonLazy = lazy { Gson() }
        private val gson: Gson by gsonLazy
        /**
         * The anonymous TypeToken keeps the String element type, which a plain List class
         * reference would lose to erasure.
         */
        private val urlListType: Type = object : TypeToken<List<String>>() {}.type
    }
}
