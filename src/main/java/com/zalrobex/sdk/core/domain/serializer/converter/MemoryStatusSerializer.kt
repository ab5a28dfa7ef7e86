/*
 * Converts memory status to and from Gson JSON as available, total and threshold longs plus a low
 * boolean. Serialization writes all four values unconditionally. Deserialization wraps the object
 * in MemoryStatus, which reads each key at construction and uses the matching MemoryInfo.Default
 * value when the key is absent. Null input yields null in both directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.MemoryInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class MemoryStatusSerializer: ItemSerializer<MemoryInfo> {

    companion object {
    }

    class MemoryStatus(json: JsonObject): MemoryInfo {

        /**
         * Fallbacks apply per field, so an object holding only total set to 100 gives total 100
         * and the other three values from Default.
         */
        private val available = json.get("available")?.asLong ?: MemoryInfo.Default.getAvailable()
        private val total = json.get("total")?.asLong ?: MemoryInfo.Default.getTotal()
        private val threshold = json.get("threshold")?.asLong ?: MemoryInfo.Default.getThreshold()
        private val low = json.get("low")?.asBoolean ?: MemoryInfo.Default.isLow()

        override fun getAvailable(): Long = available

        override fun getTotal(): Long = total

        override fun getThreshold(): Long = threshold

        override fun isLow(): Boolean = low

    }

    override fun serialize(src: MemoryInfo?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        if (src == null) {
            return null
        }

        val json = JsonObject()

        json.addProperty("available", src.getAvailable())
        json.addProperty("total", src.getTotal())
        json.addProperty("threshold", src.getThreshold())
        json.addProperty("low", src.isLow())

        return json
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MemoryInfo? {

        if (json == null) {
            return null
        }

        // Input that is not a JSON object fails this cast.
        return MemoryStatus(json as JsonObject)
    }


}
