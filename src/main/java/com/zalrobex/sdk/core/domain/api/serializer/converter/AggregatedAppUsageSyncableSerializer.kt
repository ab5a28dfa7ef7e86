/*
 * Serializes an aggregated app usage record. The base JSON from DatableKpiSerializer gains mnc,
 * granularity and permission fields, Wi-Fi provider fields when the record has Wi-Fi consumption,
 * and an apps array built element by element with a lazily created shared Gson.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.AggregatedAppUsageSyncable
import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.WifiProviderInfo
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Serializer for a [AggregatedAppUsageSyncable] Kpi
 */
class AggregatedAppUsageSyncableSerializer: JsonSerializer<AggregatedAppUsageSyncable> {

    companion object {
        private val gson: Gson by lazy(AggregatedAppUsageGsonFactory)

        private val datableSerializer = DatableKpiSerializer()
    }

    override fun serialize(
        src: AggregatedAppUsageSyncable?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? = src?.let {
        (datableSerializer.serialize(it, typeOfSrc, context) as JsonObject)
            .apply {
                addProperty("mnc", it.mnc)
                addProperty("granularity", it.granularity)
                addProperty("usagePermission", it.hasUsageStatsPermission())
                // The Wi-Fi keys appear only when hasWifiConsumption is true. With idIpRange 0 the
                // output has ipId 0, wifiProvider "Unknown" and no ipRange. With idIpRange 7 it
                // carries the provider name and the range built from start and end.
                if (it.hasWifiConsumption()) {
                    addProperty("ipId", it.idIpRange)
                    if (hasIpRange(it)) {
                        addProperty("wifiProvider", it.providerIpRange)
                        add("ipRange", WifiProviderInfo.getIpRangeJson(it.ipRangeStart, it.ipRangeEnd))
                    } else {
                        addProperty("wifiProvider", "Unknown")
                    }
                }
                val appsArray = JsonArray()
                // Inside this lambda, it is each AppUsageDetail and shadows the record.
                it.getAppList().forEach {
                    appsArray.add(gson.toJsonTree(it, AppUsageDetail::class.java))
                }
                add("apps", appsArray)
            }
    }

    /**
     * Only a positive id counts as a known range; zero and negative ids take the Unknown branch.
     */
    private fun hasIpRange(item: AggregatedAppUsageSyncable) = item.idIpRange > 0
}
