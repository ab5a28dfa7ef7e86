/*
 * Converts sensor events to and from Gson JSON objects, handing the nested sensor description to
 * SensorInfoSerializer through a companion Gson registered for the SensorInfo type hierarchy.
 * Deserializing reads all fields eagerly, and an event counts as valid only when timestampMillis
 * is present. Serializing uses that validity to choose between the millisecond keys and the legacy
 * timestamp and elapsedTime keys, so a record keeps its key style across a round trip.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.SensorInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SensorEventInfoSerializer: ItemSerializer<SensorEventInfo> {

    companion object {

        private val gsonLazy: Lazy<Gson> = lazy {
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(SensorInfo::class.java, SensorInfoSerializer())
                .create()
        }

        private val gson: Gson by gsonLazy
    }



    class DeserializedSensorEventInfo(json: JsonObject): SensorEventInfo {

        /**
         * Only timestampMillis is checked, so isValid is true even when elapsedTimeMillis is
         * absent and elapsedTime supplies that value.
         */
        private val hasTimestampMillis = json.has("timestampMillis")
        // Millisecond keys take precedence over the legacy keys
        private val timestampMillis: Long = json.get("timestampMillis")?.asLong ?: json.get("timestamp").asLong
        private val elapsedTimeMillis: Long = json.get("elapsedTimeMillis")?.asLong ?: json.get("elapsedTime").asLong
        private val timezone = json.get("timezone").asString
        private val eventAccuracy = json.get("accuracy").asInt
        /**
         * getAsJsonObject throws if sensor is not an object, while a missing sensor key passes
         * null to fromJson, which then returns null.
         */
        private val sensorInfo = gson.fromJson(json.getAsJsonObject("sensor"), SensorInfo::class.java)
        private val valuesList: List<Float> = gson.fromJson(
            json.getAsJsonArray("values"),
            object: TypeToken<List<Float>>() {}.type
        )

        /**
         * timestamp returns the elapsed time, not the wall-clock time, which is exposed only
         * through date.
         */
        override val timestamp: Long get() = elapsedTimeMillis

        override fun isValid(): Boolean = hasTimestampMillis

        override val type: SensorInfo get() = sensorInfo

        override val accuracy: Int get() = eventAccuracy

        override val date: WeplanDate get() = WeplanDate(timestampMillis, timezone)

        override val values: List<Float> get() = valuesList
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SensorEventInfo? {

        return json?.let { DeserializedSensorEventInfo(it as JsonObject) }
    }

    override fun serialize(
        src: SensorEventInfo,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {

        return JsonObject().apply {
            val weplanDate = src.date.toLocalDate()
            // Example: a valid event writes timestampMillis and elapsedTimeMillis, while an event
            // read from legacy keys writes timestamp and elapsedTime again.
            addProperty(if (src.isValid()) "timestampMillis" else "timestamp", weplanDate.millis)
            addProperty("timezone", weplanDate.timezone)
            addProperty(if (src.isValid()) "elapsedTimeMillis" else "elapsedTime", src.timestamp)
            addProperty("accuracy", src.accuracy)
            // SensorInfo is written through the registered SensorInfoSerializer, which gives the
            // flat key layout that DeserializedSensorInfo reads back.
            add("sensor", gson.toJsonTree(src.type, SensorInfo::class.java))
            try {
                add("values", gson.toJsonTree(
                    src.values,
                    object: TypeToken<List<Float>>() {}.type
                ))
            } catch (e: Exception) {
                // Values that cannot be serialized are written as an empty list
                add("values", gson.toJsonTree(
                    arrayListOf<Float>(),
                    object: TypeToken<List<Float>>() {}.type
                ))
            }
        }
    }
}
