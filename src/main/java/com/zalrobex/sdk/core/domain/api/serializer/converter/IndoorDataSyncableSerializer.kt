/*
 * Serializes an IndoorDataSyncable onto the JSON from EventualDatableKpiSerializer, built with
 * location kept and cells and screen status switched off. It adds the primary cell as a CellData2
 * joined with the location, plus screen usage, battery, ringer mode, a time-ordered and capped
 * list of wifi scans, sensor events and neighbouring cells. Wifi scans are copied into
 * SerializableWifiScan so that only chosen fields go out, under fixed names. All nested values go
 * through one lazily built Gson shared by every instance.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.weplansdk.BatteryInfo
import com.zalrobex.weplansdk.CellData2
import com.zalrobex.weplansdk.CellDataFactory
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.IndoorDataSyncable
import com.zalrobex.weplansdk.ListUtils
import com.zalrobex.weplansdk.ScreenUsageInfo
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class IndoorDataSyncableSerializer : JsonSerializer<IndoorDataSyncable> {

    // Sorts the scans by timestamp and keeps at most [limit] of them
    private fun List<ScanWifiData>.sortAndLimit(limit: Int = 50) =
        ListUtils.limit(sortedWith(WifiScanComparator()), limit)

    override fun serialize(
        src: IndoorDataSyncable?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        src ?: return null

        val jsonObject =
            defaultSerializer.serialize(src, typeOfSrc, context) as JsonObject? ?: return null

        // Only the primary cell is converted. When there is no primary cell, or
        // CellDataFactory.create returns null, cellData is left out.
        src.cellEnvironment?.primaryCell?.apply {
            CellDataFactory.create(
                cell = this,
                location = src.location
            )?.also { cellData ->
                jsonObject.add(
                    "cellData",
                    gsonAccessor.gson.toJsonTree(cellData, CellData2::class.java)
                )
            }

        }

        jsonObject.add(
            "screenUsageInfo",
            gsonAccessor.gson.toJsonTree(src.screenUsageInfo, ScreenUsageInfo::class.java)
        )
        jsonObject.addProperty("networkType", src.network.value)
        jsonObject.addProperty("coverageType", src.network.coverage.value)
        jsonObject.add(
            "batteryInfo",
            gsonAccessor.gson.toJsonTree(src.batteryInfo, BatteryInfo::class.java)
        )
        jsonObject.addProperty("ringerMode", src.ringerMode.value)
        // The TypeToken keeps the element type, so each entry is written through
        // SerializableWifiScan's annotated fields rather than the raw scan.
        jsonObject.add(
            "scanWifiList",
            gsonAccessor.gson.toJsonTree(
                src.scanWifiList.sortAndLimit().map { SerializableWifiScan(it) },
                object : TypeToken<List<SerializableWifiScan>>() {}.type
            )
        )
        jsonObject.add(
            "sensorEventList",
            gsonAccessor.gson.toJsonTree(
                src.currentSensorStatus,
                object : TypeToken<List<SensorEventInfo>>() {}.type
            )
        )
        // Left out when empty, so the key is absent instead of holding an empty array.
        src.neighbouringCells.takeIf { list -> list.isNotEmpty() }?.apply {
            jsonObject.add(
                "secondaryCells",
                gsonAccessor.gson.toJsonTree(
                    this,
                    SecondaryCell.listTypeToken.type
                )
            )
        }
        return jsonObject
    }

    companion object {
        private val gsonAccessor = IndoorDataGsonAccessor()
        /**
         * Unlike the throughput serializer, this keeps includeLocation on, so location is written
         * both at top level and inside cellData.
         */
        private val defaultSerializer = EventualDatableKpiSerializer(includeLocation = true, includeCell = false, includeScreenStatus = false)
        val gsonLazy = lazy {
            GsonFactory.create(
                listOf(
                    CellData2::class.java,
                    ScreenUsageInfo::class.java,
                    BatteryInfo::class.java,
                    SensorEventInfo::class.java,
                    SecondaryCell::class.java
                )
            )
        }
    }

    internal class IndoorDataGsonAccessor {
        val gson: Gson
            get() = gsonLazy.value
    }

    /**
     * Orders scans by ascending timestamp: compareValues returns a negative number when scanOne is
     * older, so a scan at 100 sorts before one at 200.
     */
    private class WifiScanComparator : Comparator<ScanWifiData> {

        override fun compare(
            scanOne: ScanWifiData,
            scanTwo: ScanWifiData
        ): Int = compareValues(
            scanOne.timestamp,
            scanTwo.timestamp
        )
    }

    /**
     * Each field is copied from the scan when the wrapper is built, so later changes to the scan
     * do not affect it. channelWidth is written as the toString of the scan's value, and
     * elapsedTime carries the scan's timestamp.
     */
    class SerializableWifiScan(scan: ScanWifiData) {
        @SerializedName("frequency")
        @Expose
        private val frequency: Int = scan.frequency

        @SerializedName("centerFrequency")
        @Expose
        private val centerFrequency: Int? = scan.centerFrequency

        @SerializedName("rssi")
        @Expose
        private val rssi: Int = scan.rssi

        @SerializedName("channelWidth")
        @Expose
        private val channelWidht: String = scan.channelWidth.toString()

        @SerializedName("elapsedTime")
        @Expose
        private val elapsedTime: Long = scan.timestamp
    }
}
