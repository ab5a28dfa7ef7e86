/*
 * Builds the JSON for a Wi-Fi scan record. A shared KPI serializer writes the base object, and the
 * scan list, optional Wi-Fi data, optional location, mobility status and total count are then
 * added to it. Nested values go through a lazily built Gson that writes only @Expose fields,
 * except for types handled by its registered serializers.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.sdk.core.domain.serializer.converter.LocationSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ScanWifiSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WifiDataSerializer
import com.zalrobex.weplansdk.ScanWifiSyncable
import com.zalrobex.weplansdk.WifiData
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class ScanWifiSyncableSerializer : JsonSerializer<ScanWifiSyncable> {

    override fun serialize(src: ScanWifiSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let {
            val jsonElement = (kpiSerializer.serialize(src, typeOfSrc, context) as JsonObject).apply {
                // The anonymous TypeToken keeps the List element type, so Gson resolves the
                // element adapter for ScanWifiData.
                add("wifiScanList", holder.gson.toJsonTree(it.getScanWifiList(), object : TypeToken<List<ScanWifiData>>() {}.type))

                // Inside this let, it is the WifiData rather than the scan record. The key is
                // omitted when wifiData is null.
                it.wifiData?.let {
                    add("wifiData", holder.gson.toJsonTree(it, WifiData::class.java))
                }

                if (it.location != null) {
                    this.add("location", holder.gson.toJsonTree(it.location, LocationReadable::class.java))
                }
                addProperty("mobilityStatus", it.mobilityStatus.value)
                addProperty("totalWifiCount", it.totalWifiCount)
            }
            // This return leaves serialize from inside the let lambda and hands back the extended
            // object.
            return jsonElement
        }
    }

    private class GsonHolder {
        val gson by lazy {
            // Hierarchy adapters also match subclasses and implementations of the registered
            // types, such as any concrete LocationReadable.
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(WifiData::class.java, WifiDataSerializer())
                .registerTypeHierarchyAdapter(ScanWifiData::class.java, ScanWifiSerializer())
                .registerTypeHierarchyAdapter(LocationReadable::class.java, LocationSerializer())
                .create()
        }
    }

    companion object {
        private val holder = GsonHolder()
        private val kpiSerializer = DatableKpiSerializer()
    }
}
