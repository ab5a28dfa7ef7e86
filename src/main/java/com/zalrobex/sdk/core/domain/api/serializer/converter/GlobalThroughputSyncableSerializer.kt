/*
 * Serializes a GlobalThroughputSyncable by adding throughput fields to the JSON from
 * EventualDatableKpiSerializer, built with cells, location and screen status switched off. The
 * cell is written once, as a CellData2 that joins the cell with the location, in place of the
 * base's cell and location keys. Nested objects use a Gson built lazily in the companion and
 * shared by all instances.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.CellDataFactory
import com.zalrobex.weplansdk.CellData2
import com.zalrobex.weplansdk.GlobalThroughputSyncable
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.ThroughputSessionStats
import com.zalrobex.weplansdk.ThroughputSettings
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class GlobalThroughputSyncableSerializer : JsonSerializer<GlobalThroughputSyncable> {

    override fun serialize(
        src: GlobalThroughputSyncable?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        src ?: return null

        val jsonObject =
            defaultSerializer.serialize(src, typeOfSrc, context) as JsonObject? ?: return null

        // Written under cellData, the same key the base would use for its cell, which is why the
        // base runs with includeCell off.
        src.cellSdk?.apply {
            jsonObject.add(
                "cellData",
                gsonAccessor.gson.toJsonTree(
                    CellDataFactory.create(
                        this,
                        src.location
                    ),
                    CellData2::class.java
                )
            )
        }

        jsonObject.add(
            "settings",
            gsonAccessor.gson.toJsonTree(src.settings, ThroughputSettings::class.java)
        )
        jsonObject.addProperty("bytes", src.bytes)
        jsonObject.addProperty("duration", src.durationInMillis)
        jsonObject.addProperty("type", src.type.value)
        jsonObject.addProperty("networkType", src.network.value)
        // The coverage code is read from the same network as networkType, so the two values always
        // describe one network.
        jsonObject.addProperty("coverageType", src.network.coverage.value)


        src.sessionStats?.apply {
            jsonObject.add("sessionStats", gsonAccessor.gson.toJsonTree(this, ThroughputSessionStats::class.java))
        }
        jsonObject.addProperty("foregroundApp", src.foregroundPackageName)
        // An empty histogram is left out instead of being written as an empty array; the TypeToken
        // keeps the Long element type.
        if (src.bytesHistogram.isNotEmpty()) {
            jsonObject.add("bytesHistogram", gsonAccessor.gson.toJsonTree(src.bytesHistogram, bytesHistogramType))
        }

        return jsonObject
    }

    companion object {
        private val gsonAccessor = GlobalThroughputGsonAccessor()
        private val bytesHistogramType = object : TypeToken<List<Long>>() {}.type
        /**
         * With location off at top level, the location appears in the output only inside cellData.
         */
        private val defaultSerializer = EventualDatableKpiSerializer(includeLocation = false, includeCell = false, includeScreenStatus = false)
        val gsonLazy = lazy {
            GsonFactory.create(
                listOf(
                    CellData2::class.java,
                    ThroughputSettings::class.java,
                    ThroughputSessionStats::class.java
                )
            )
        }
    }

    internal class GlobalThroughputGsonAccessor {
        val gson: Gson
            get() = gsonLazy.value
    }
}
