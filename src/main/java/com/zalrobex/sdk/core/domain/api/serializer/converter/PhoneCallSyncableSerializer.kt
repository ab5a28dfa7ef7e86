/*
 * Turns a phone call record into the JSON object that represents it. A shared KPI serializer
 * writes the base object, and serialize then appends call, network, coverage, signal, duration,
 * capability and mobility values to it. Cell, device and Wi-Fi snapshots are nested through a
 * second Gson. That Gson lives in a private holder that builds it lazily, and the holder and the
 * KPI serializer sit in the companion object, so every instance shares them.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.CellData2 as CellData
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.JsonUtil
import com.zalrobex.weplansdk.PhoneCallSyncable
import com.zalrobex.weplansdk.WifiData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class PhoneCallSyncableSerializer : JsonSerializer<PhoneCallSyncable> {

    /**
     * A null record yields null. Otherwise the KPI serializer's result is cast to JsonObject and
     * extended in place, and that same object is returned.
     */
    override fun serialize(src: PhoneCallSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let { call ->
            (kpiSerializer.serialize(src, typeOfSrc, context) as JsonObject).apply {
                addProperty("type", call.type.value)
                addProperty("callType", call.callType.value)
                addProperty("networkStart", call.networkAtStart.value)
                // Coverage is read from the network value itself, so the start and end network
                // each produce two keys from one source.
                addProperty("coverageStart", call.networkAtStart.coverage.value)
                addProperty("connectionStart", call.connectionAtStart.value)
                addProperty("networkEnd", call.networkAtEnd.value)
                addProperty("coverageEnd", call.networkAtEnd.coverage.value)
                addProperty("connectionEnd", call.connectionAtEnd.value)
                addProperty("hasCsfb", call.hasCsFallback())
                JsonUtil.addNumberProperty(this, "averageDbm", call.averageDbm)
                JsonUtil.addNumberProperty(this, "averageDbmCdma", call.cdmaAverageDbm)
                JsonUtil.addNumberProperty(this, "averageDbmGsm", call.gsmAverageDbm)
                JsonUtil.addNumberProperty(this, "averageDbmWcdma", call.wcdmAverageDbm)
                JsonUtil.addNumberProperty(this, "averageDbmLte", call.lteAverageDbm)
                JsonUtil.addNumberProperty(this, "averageDbmNr", call.nrAverageDbm)
                JsonUtil.addNumberProperty(this, "duration2G", call.get2gDurationInMillis())
                JsonUtil.addNumberProperty(this, "duration3G", call.get3gDurationInMillis())
                JsonUtil.addNumberProperty(this, "duration4G", call.get4gDurationInMillis())
                JsonUtil.addNumberProperty(this, "duration5G", call.get5gDurationInMillis())
                JsonUtil.addNumberProperty(this, "durationWifi", call.wifiDurationInMillis)
                JsonUtil.addNumberProperty(this, "durationUnknown", call.unknownDurationInMillis)
                addProperty("phoneNumber", call.hashedPhoneNumber)
                addProperty("handoverCount", call.handOverCount)
                // Only the end date is flattened here, to its millis value.
                addProperty("timestampEnd", call.endDate.millis)

                // Each optional snapshot is nested only when present, so a missing one leaves its
                // key out rather than writing null. Passing the declared class makes Gson look up
                // the adapter for that class.
                call.callStartCellData?.let { add("cellDataStart", holder.gson.toJsonTree(it, CellData::class.java)) }
                call.callEndCellData?.let { add("cellDataEnd", holder.gson.toJsonTree(it, CellData::class.java)) }

                addProperty("voWifiStart", call.voWifiAvailableStart)
                addProperty("voWifiEnd", call.voWifiAvailableEnd)
                addProperty("volteStart", call.volteAvailableStart)
                addProperty("volteEnd", call.volteAvailableEnd)
                addProperty("isDualSim", call.isDualSim)
                addProperty("csfbTime", call.csfbTimeInMillis)
                addProperty("offhookTime", call.offhookTimeInMillis)
                addProperty("mobilityStart", call.mobilityStart.value)
                addProperty("mobilityEnd", call.mobilityEnd.value)

                // Device and Wi-Fi snapshots follow the same rule: their key is written only when
                // the value is non-null.
                call.deviceSnapshot?.let {
                    add("device", holder.gson.toJsonTree(it, DeviceSnapshot::class.java))
                }
                call.wifiDataStart?.let {
                    add("wifiStart", holder.gson.toJsonTree(it, WifiData::class.java))
                }
                call.wifiDataEnd?.let {
                    add("wifiEnd", holder.gson.toJsonTree(it, WifiData::class.java))
                }
            }
        }
    }

    /**
     * The three classes listed are exactly the ones passed to toJsonTree above. Kotlin's by lazy
     * is synchronized by default, so concurrent first calls still build a single Gson.
     */
    private class GsonHolder {
        val gson by lazy {
            GsonFactory.create(listOf(
                CellData::class.java,
                DeviceSnapshot::class.java,
                WifiData::class.java
            ))
        }
    }

    companion object {
        private val holder = GsonHolder()
        /**
         * Created once for the class and shared by all instances. Unlike the scan serializer's
         * no-argument form, it is given "timestamp" and "timezone".
         */
        private val kpiSerializer = DatableKpiSerializer("timestamp", "timezone")
    }
}
