/*
 * Turns analytics events into JSON objects for local storage and rebuilds them from it. An event
 * is written as its name, its params and a timestamp in milliseconds. The params list goes through
 * a private Gson whose hierarchy adapter is the nested ParamSerializer, so each param is stored
 * with a type tag and read back as a typed param. Reading returns a DeserializedEvent, which
 * parses every field in its constructor.
 */
package com.zalrobex.sdk.core.repository.analytics.datasource.local

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AnalyticsEvent
import com.zalrobex.weplansdk.EventParam
import com.zalrobex.weplansdk.ParamType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class SdkAnalyticsEventSerializer : ItemSerializer<AnalyticsEvent> {

    /**
     * Null input gives null. Params go through the companion Gson, so each element uses
     * ParamSerializer instead of reflection.
     */
    override fun serialize(src: AnalyticsEvent?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? = src?.let { event ->
        JsonObject().apply {
            addProperty("name", event.name)
            add("params", gson.toJsonTree(event.params, listType))
            addProperty("timestamp", event.date.millis)
        }
    }

    /**
     * The element must be a JSON object, because any other kind fails the cast.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AnalyticsEvent? {
        return json?.let {
            DeserializedEvent(it as JsonObject)
        }
    }

    class DeserializedEvent(json: JsonObject) : AnalyticsEvent {

        /**
         * Missing fields fall back instead of failing: no name gives an empty string, no params
         * gives an empty list, and no timestamp gives WeplanDate(0).
         */
        override val name: String = json["name"]?.asString.orEmpty()
        /**
         * Params stored with the Unknown type come back as null and are dropped here, so a stored
         * list of a Long, an Unknown and a String param is restored with two entries.
         */
        override val params: List<EventParam<Any>> = json.getAsJsonArray("params")?.asJsonArray?.let {
            gson.fromJson<List<EventParam<Any>?>>(it, listType)?.filterNotNull()
        }.orEmpty()
        override val date: WeplanDate = json["timestamp"]?.asLong?.let { WeplanDate(it) } ?: WeplanDate(0)
    }

    class ParamSerializer : ItemSerializer<EventParam<Any>> {

        override fun serialize(src: EventParam<Any>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? = src?.let { param ->
            JsonObject().apply {
                // The type tag is written first so deserialize can pick the value reader. The
                // value is cast according to the tag, so the tag must match the value's runtime
                // class.
                addProperty("type", param.type.value)
                addProperty("key", param.key)
                when (src.type) {
                    ParamType.StringValue -> addProperty("value", param.value as String)
                    ParamType.LongValue -> addProperty("value", param.value as Long)
                    // Unknown values are stored as text, but deserialize does not restore them.
                    ParamType.Unknown -> addProperty("value", param.value.toString())
                }
            }
        }

        /**
         * A non-object element or a missing key gives null, and an absent type tag is treated as
         * Unknown.
         */
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): EventParam<Any>? {
            return (json as? JsonObject)?.let { jsonObject ->
                val paramType = jsonObject["type"]?.asString?.let { ParamType.fromName(it) } ?: ParamType.Unknown
                jsonObject["key"]?.asString?.let { key ->
                    when (paramType) {
                        // If the key is present but the value is missing, the non-null assertion
                        // throws, so key and value must be stored together.
                        ParamType.LongValue -> EventParam.LongParam(key, jsonObject["value"]?.asLong!!)
                        ParamType.StringValue -> EventParam.StringParam(key, jsonObject["value"]?.asString!!)
                        ParamType.Unknown -> null
                    }
                }
            }
        }
    }

    companion object {

        /**
         * It is registered as a hierarchy adapter so that concrete EventParam subclasses are also
         * sent to ParamSerializer.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(EventParam::class.java, ParamSerializer())
            .create()

        /**
         * It keeps the generic element type, which erasure would otherwise drop, so Gson applies
         * the param adapter to each element.
         */
        private val listType: Type = object: TypeToken<List<EventParam<Any>>>() { }.type
    }

}
