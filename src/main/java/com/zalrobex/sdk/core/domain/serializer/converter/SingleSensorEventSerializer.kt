/*
 * Converts a sensor reading to and from a JsonObject with accuracy, timestamp and values keys. A
 * shared Gson, built lazily, handles only the float array. JsonSingleSensorEvent reads every key
 * in its constructor, so malformed input fails inside deserialize rather than later.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.SensorEvent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class SingleSensorEventSerializer: ItemSerializer<SensorEvent> {
    class JsonSingleSensorEvent(json: JsonObject): SensorEvent {
        /**
         * A missing accuracy or timestamp becomes 0, while values is converted directly from the
         * stored array.
         */
        override val accuracy: Int = json["accuracy"]?.asInt ?: 0
        private val timestamp: Long = json["timestamp"]?.asLong ?: 0L
        override val values: FloatArray = gson.fromJson(json.getAsJsonArray("values"), floatArrayType)

        override fun getTimestamp(): Long = timestamp
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SensorEvent? {
        return if (json != null) {
            JsonSingleSensorEvent(json as JsonObject)
        } else null
    }

    override fun serialize(src: SensorEvent?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return if (src != null) {
            JsonObject().apply {
                addProperty("accuracy", src.accuracy)
                addProperty("timestamp", src.getTimestamp())
                // If converting values throws, an empty array is written instead, so accuracy and
                // timestamp are still stored.
                try {
                    add("values", gson.toJsonTree(src.values, floatArrayType))
                } catch (e: Exception) {
                    add("values", gson.toJsonTree(floatArrayOf(), floatArrayType))
                }

            }
        } else null
    }

    companion object {
        /**
         * The Gson instance is built on first use and shared by every serializer and wrapper
         * through the companion.
         */
        private val gsonLazy = lazy {
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
        }
        private val gson: Gson get() = gsonLazy.value
        /**
         * The FloatArray type token makes Gson map the JSON array to a primitive float array in
         * both directions.
         */
        private val floatArrayType = object : TypeToken<FloatArray>() {}.type
    }
}
