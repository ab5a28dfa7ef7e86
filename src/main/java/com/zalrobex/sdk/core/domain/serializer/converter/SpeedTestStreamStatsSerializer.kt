/*
 * Extends the throughput session stats JSON with the stream's start timestamp, end timestamp and
 * sampling interval. serialize lets ThroughputSessionStatsSerializer write the shared fields, then
 * adds three keys to that same object. deserialize first has that serializer rebuild the shared
 * fields, then wraps them in JsonStreamStats. JsonStreamStats delegates the shared fields to that
 * result and reads only the three extra keys itself.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.SpeedTestStreamStats
import com.zalrobex.weplansdk.ThroughputSessionStats
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class SpeedTestStreamStatsSerializer : ItemSerializer<SpeedTestStreamStats> {

    companion object {
        private val statsSerializer: ItemSerializer<ThroughputSessionStats> = ThroughputSessionStatsSerializer()
    }

    override fun serialize(
        src: SpeedTestStreamStats?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.run {
            (statsSerializer.serialize(this, typeOfSrc, context) as JsonObject).apply {
                addProperty("startTimestamp", startDate.millis)
                addProperty("endTimestamp", endDate.millis)
                addProperty("samplingMillis", samplingMillis)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SpeedTestStreamStats? {
        return json?.let {
            // If the base deserializer returns null, the whole result is null and the extra keys
            // are never read.
            statsSerializer.deserialize(json, typeOfT, context)?.let {
                JsonStreamStats(json as JsonObject, it)
            }
        }
    }

    class JsonStreamStats(
        json: JsonObject,
        throughputSessionStats: ThroughputSessionStats
    ): SpeedTestStreamStats, ThroughputSessionStats by throughputSessionStats {
        /**
         * A missing timestamp becomes WeplanDate(0L), and a missing sampling interval takes the
         * Default value.
         */
        override val startDate: WeplanDate = json.get("startTimestamp")?.asLong?.let { WeplanDate(it) } ?: WeplanDate(0L)
        override val endDate: WeplanDate = json.get("endTimestamp")?.asLong?.let { WeplanDate(it) } ?: WeplanDate(0L)
        override val samplingMillis: Long = json.get("samplingMillis")?.asLong ?: SpeedTestStreamStats.Default.samplingMillis
    }

}
