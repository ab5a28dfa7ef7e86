/*
 * Converts throughput session statistics (sum, avg, min, max, sdev, median and count) to and from
 * a flat JSON object. serialize writes the seven values under those keys, and JsonSessionStats
 * reads them back at construction and returns them from its getters.
 * SpeedTestStreamStatsSerializer reuses both directions of this class for its shared fields, so
 * changing a key here also changes the stream stats format.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ThroughputSessionStats
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class ThroughputSessionStatsSerializer : ItemSerializer<ThroughputSessionStats> {

    override fun serialize(
        src: ThroughputSessionStats?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.run {
            JsonObject().apply {
                addProperty("sum", sum)
                addProperty("avg", avg)
                addProperty("min", min)
                addProperty("max", max)
                addProperty("sdev", sdev)
                addProperty("median", median)
                addProperty("count", count)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ThroughputSessionStats? {
        return json?.run { JsonSessionStats(json as JsonObject) }
    }

    class JsonSessionStats(json: JsonObject) : ThroughputSessionStats {
        /**
         * Unlike the other converters here, no key has a default, so all seven must be present. A
         * missing key makes get return null, the access then throws, and no object is built.
         */
        private val sumValue: Long = json.get("sum").asLong
        private val avgValue: Double = json.get("avg").asDouble
        private val minValue: Long = json.get("min").asLong
        private val maxValue: Long = json.get("max").asLong
        private val sdevValue: Double = json.get("sdev").asDouble
        private val medianValue: Double = json.get("median").asDouble
        private val countValue: Int = json.get("count").asInt

        /**
         * Re-encoding goes through the ThroughputSessionStatsJson helper, not through this
         * serializer.
         */
        override fun toJsonString(): String = ThroughputSessionStats.ThroughputSessionStatsJson.toJson(this)
        override fun getSum(): Long = sumValue
        override fun getAvg(): Double = avgValue
        override fun getMin(): Long = minValue
        override fun getMax(): Long = maxValue
        override fun getSdev(): Double = sdevValue
        override fun getMedian(): Double = medianValue
        override fun getCount(): Int = countValue
    }

}
