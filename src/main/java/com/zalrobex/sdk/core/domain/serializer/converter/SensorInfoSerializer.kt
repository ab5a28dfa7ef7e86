/*
 * Converts a sensor description to and from a flat Gson JSON object of thirteen keys. The
 * deserialized view keeps the JSON object and reads each property from it on every access, with
 * nothing cached, so a missing or mistyped key shows up only when that property is read.
 * Serializing writes every property and stores the reporting mode and sensor type as integer
 * codes, which fromCode maps back on reading.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.SensorInfo
import com.zalrobex.weplansdk.SensorReportingMode
import com.zalrobex.weplansdk.SensorType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SensorInfoSerializer: ItemSerializer<SensorInfo> {

    class DeserializedSensorInfo(private val json: JsonObject): SensorInfo {
        /**
         * Each read calls fromCode again, so repeated access converts the code every time; how an
         * unknown code is handled depends on SensorReportingMode.fromCode.
         */
        override val reportingMode: SensorReportingMode
            get() = SensorReportingMode.fromCode(json.get("reportingMode").asInt)

        override val fifoMaxEventCount: Int
            get() = json.get("fifoMaxEventCount").asInt

        override val minDelay: Int
            get() = json.get("minDelay").asInt

        override val fifoReservedEventCount: Int
            get() = json.get("fifoReservedEventCount").asInt

        override val typeName: String
            get() = json.get("typeName").asString

        override val vendor: String
            get() = json.get("vendor").asString

        override val resolution: Float
            get() = json.get("resolution").asFloat

        override val name: String
            get() = json.get("name").asString

        override val type: SensorType
            get() = SensorType.fromCode(json.get("type").asInt)

        override val power: Float
            get() = json.get("power").asFloat

        override val maxDelay: Int
            get() = json.get("maxDelay").asInt

        override val version: Int
            get() = json.get("version").asInt

        override val maximumRange: Float
            get() = json.get("maximumRange").asFloat

    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SensorInfo? {

        // A null element yields null, and a non-object element throws ClassCastException here.
        return json?.let { DeserializedSensorInfo(it as JsonObject) }
    }

    override fun serialize(
        src: SensorInfo,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {

        return JsonObject().apply {
            addProperty("fifoMaxEventCount", src.fifoMaxEventCount)
            addProperty("fifoReservedEventCount", src.fifoReservedEventCount)
            addProperty("maxDelay", src.maxDelay)
            addProperty("maximumRange", src.maximumRange)
            addProperty("minDelay", src.minDelay)
            addProperty("name", src.name)
            addProperty("power", src.power)
            // Example: a reporting mode whose code is 0 is written as reportingMode 0, and reading
            // it back calls SensorReportingMode.fromCode(0).
            addProperty("reportingMode", src.reportingMode.code)
            addProperty("resolution", src.resolution)
            addProperty("type", src.type.code)
            addProperty("typeName", src.typeName)
            addProperty("vendor", src.vendor)
            addProperty("version", src.version)
        }

    }
}
