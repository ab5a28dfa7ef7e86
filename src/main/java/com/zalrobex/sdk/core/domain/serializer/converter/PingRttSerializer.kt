/*
 * Converts a ping round-trip summary to and from a flat JSON object with four numeric keys.
 * Serialization copies min, max, avg and mDev from the source, and deserialization wraps the
 * object in a class that reads the same keys when it is constructed.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.Ping.PingInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PingRttSerializer: ItemSerializer<PingInfo.PingSummary> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PingInfo.PingSummary {
        // The cast throws ClassCastException when the element is not a JSON object, such as an
        // array or a bare number.
        json as JsonObject
        return DeserializedPingRtt(json)
    }

    override fun serialize(
        src: PingInfo.PingSummary,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonObject = JsonObject()
        jsonObject.addProperty("min",src.min)
        jsonObject.addProperty("max",src.max)
        jsonObject.addProperty("avg",src.avg)
        jsonObject.addProperty("mDev",src.mDev)
        return jsonObject
    }

    /**
     * Every key is required: a missing one makes get return null, and asDouble then throws during
     * construction.
     */
    internal class DeserializedPingRtt(jsonObject: JsonObject): PingInfo.PingSummary {
        override val min: Double = jsonObject["min"].asDouble
        override val max: Double = jsonObject["max"].asDouble
        override val avg: Double = jsonObject["avg"].asDouble
        override val mDev: Double = jsonObject["mDev"].asDouble

    }

}
