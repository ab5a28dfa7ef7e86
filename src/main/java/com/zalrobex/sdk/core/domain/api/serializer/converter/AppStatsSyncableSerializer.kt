/*
 * Converts app stats records to JSON. The base object comes from a DatableKpiSerializer configured
 * with timestampStart and timezone, and the serializer then adds the end time, aggregation, type
 * and app identity fields. The optional data and usage parts go to a lazily built Gson whose
 * hierarchy adapters route them to the two nested serializers below, which build their objects
 * directly and ignore the context.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.AppStatsSyncable
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Serializer for a [AppStatsSyncable] Kpi
 */
class AppStatsSyncableSerializer: JsonSerializer<AppStatsSyncable> {

    companion object {
        private val gson: Gson by lazy(AppStatsGsonFactory)

        /**
         * Unlike the no-argument instances in the other serializers, this one is given the names
         * timestampStart and timezone. The end timestamp is added separately in serialize.
         */
        private val datableSerializer = DatableKpiSerializer("timestampStart", "timezone")
    }

    /**
     * Returns null for a null record.
     */
    override fun serialize(src: AppStatsSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let {
            (datableSerializer.serialize(it, typeOfSrc, context) as JsonObject)
                .apply {
                    addProperty("timestampEnd", it.endDate.millis)
                    addProperty("aggregation", it.getAggregation().getValue())
                    addProperty("type", src.type.getValue())
                    addProperty("appUid", src.uid)
                    addProperty("appName", src.appName)
                    addProperty("appPackage", src.appPackage)
                    addProperty("appInstallType", src.getInstallType().getValue())

                    // The data and usage keys are left out entirely when absent. Otherwise each is
                    // serialized by its runtime class, which the hierarchy adapters still match.
                    it.getData()?.let {
                        add("data", gson.toJsonTree(it, it::class.java))
                    }

                    src.getUsage()?.let {
                        add("usage", gson.toJsonTree(it, it::class.java))
                    }
                }
        }
    }

    /**
     * Writes one Data part. isRoaming and isMetered are omitted when null, and every other key is
     * always written.
     */
    class AppStatsDataSerializer : JsonSerializer<AppStatsSyncable.Data> {

        override fun serialize(src: AppStatsSyncable.Data?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            return src?.let {
                JsonObject()
                    .apply {
                        addProperty("connection", it.connection.getValue())
                        it.isRoaming()?.let {
                            addProperty("isRoaming", it)
                        }
                        it.isMetered()?.let {
                            addProperty("isMetered", it)
                        }
                        addProperty("state", it.state.getValue())
                        addProperty("bytesIn", it.bytesIn)
                        addProperty("bytesOut", it.bytesOut)
                        addProperty("packetsIn", it.getPacketsIn())
                        addProperty("packetsOut", it.getPacketsOut())
                    }
            }
        }
    }

    /**
     * Writes one Usage part. timeForeground and lastTimeUsed are always present, while launches,
     * timeVisible, totalTimeForeground and lastTimeForegroundService are added only when non-null.
     * For example, a Usage with null launches yields no launches key rather than a JSON null.
     */
    class AppStatsUsageSerializer : JsonSerializer<AppStatsSyncable.Usage> {

        override fun serialize(src: AppStatsSyncable.Usage?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            return src?.let {
                JsonObject()
                    .apply {
                        addProperty("timeForeground", it.getTimeInForeground())
                        it.getLaunches()?.let {
                            addProperty("launches", it)
                        }
                        addProperty("lastTimeUsed", src.getLastTimeUsed().millis)
                        it.getTimeVisible()?.let {
                            addProperty("timeVisible", it)
                        }
                        it.getTotalTimeInForeground()?.let {
                            addProperty("totalTimeForeground", it)
                        }
                        it.getLastTimeForegroundService()?.let {
                            addProperty("lastTimeForegroundService", it.millis)
                        }
                    }
            }
        }
    }
}
