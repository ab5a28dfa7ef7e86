/*
 * Builds the upload JSON for a per-cell usage record, starting from the DatableKpiSerializer base
 * object and appending scalar counters, durations and status values. Wi-Fi details are written
 * only when the connection is WIFI, and signal ranges only when isValidRange accepts them.
 * Identity, signal, location and secondary-cell data are turned into nested trees by a lazily
 * built companion Gson. That Gson is created by GsonFactory from the identity and signal classes
 * of five radio types plus Cell and LocationReadable. Each toJsonTree call passes the concrete
 * class taken from the cell type, so the right fields are serialized.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.weplansdk.CellDataSyncable
import com.zalrobex.weplansdk.CellIdentity as CellIdentity2
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.DbmRangeDefaults
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlin.ranges.IntRange

/**
 * Serializes a CellDataSyncable by extending the DatableKpiSerializer base object with cell,
 * network, Wi-Fi, range and secondary cell fields. Optional values are left out rather than
 * written as null.
 */
class CellDataSyncableSerializer: JsonSerializer<CellDataSyncable> {

    companion object {
        private val kpiSerializer = DatableKpiSerializer()
        /**
         * The TypeToken keeps the generic arguments, so Gson sees a List of Cell<CellIdentity2,
         * CellMetadata> rather than a raw List when writing secondary cells.
         */
        private val cellListType: Type = object : TypeToken<List<Cell<CellIdentity2, CellMetadata>>>() {}.type

        /**
         * Shared by every instance and created on first use; Kotlin lazy synchronizes that
         * creation by default.
         */
        private val gson: Gson by lazy {
            GsonFactory.create(
                listOf(
                    LocationReadable::class.java,
                    CellType.NR.cellClasses.identityClazz,
                    CellType.NR.cellClasses.signalClazz,
                    CellType.LTE.cellClasses.identityClazz,
                    CellType.LTE.cellClasses.signalClazz,
                    CellType.WCDMA.cellClasses.identityClazz,
                    CellType.WCDMA.cellClasses.signalClazz,
                    CellType.GSM.cellClasses.identityClazz,
                    CellType.GSM.cellClasses.signalClazz,
                    CellType.CDMA.cellClasses.identityClazz,
                    CellType.CDMA.cellClasses.signalClazz,
                    Cell::class.java,
                )
            )
        }

    }

    /**
     * A null record yields null; otherwise the base serializer returns a JsonObject, which is what
     * makes the cast safe to rely on.
     */
    override fun serialize(src: CellDataSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return src?.let {

            (kpiSerializer.serialize(src, typeOfSrc, context) as JsonObject).apply {
                val cellData = it.cellData
                val type = cellData.type
                addProperty("cellId", cellData.cellId)

                val cellTimestamp = cellData.date.millis
                // A zero or negative millis value, such as an unset date, leaves cellTimestamp out
                // of the object entirely.
                if (cellTimestamp > 0) {
                    addProperty("cellTimestamp", cellTimestamp)
                }

                addProperty("type", type.value)
                addProperty("networkType", it.network.getValue())
                addProperty("coverageType", it.network.getCoverage().getValue())
                addProperty("connectionType", it.connection.getValue())
                addProperty("granularity", it.granularityInMinutes)
                addProperty("duration", it.durationInMillis)
                addProperty("bytesIn", it.bytesIn)
                addProperty("bytesOut", it.bytesOut)
                addProperty("firstTimestamp", it.creationDate.millis)
                addProperty("reconnectionCounter", it.cellReconnectionCounter)
                addProperty("dataRoaming", it.dataRoamingStatus.getValue())
                addProperty("appForegroundDuration", it.appHostForegroundDurationInMillis)
                addProperty("appLaunches", it.appHostLaunches)
                addProperty("idleStateLightDuration", it.idleStateLightDurationMillis)
                addProperty("idleStateDeepDuration", it.idleStateDeepDurationMillis)

                // On a mobile connection nothing from wifiInfo is written, even when it is
                // present; on WIFI, a null rssi or frequency is skipped individually.
                it.wifiInfo?.let { wifiInfo ->
                    wifiInfo.takeIf { src.connection == ConnectionType.WIFI }?.let {
                        it.rssi?.let { addProperty("wifiRssi", it) }
                        it.frequency?.let { addProperty("wifiFrequency", it) }
                        addProperty("wifiProvider", it.wifiProviderName)

                        val wifiProviderAsn = it.wifiProviderAsn
                        // An empty ASN string is left out rather than sent as an empty value.
                        if (wifiProviderAsn.isNotEmpty()) {
                            addProperty("wifiProviderAsn", wifiProviderAsn)
                        }

                    }
                }

                // The range needs both a WIFI connection and a range that isValidRange accepts; it
                // is written as an object with inclusive start and end.
                it.wifiRssiRange?.takeIf { src.connection == ConnectionType.WIFI }?.takeIf { isValidRange(it) }?.let {
                    val wifiRssiRange = JsonObject().apply {
                        addProperty("start", it.first)
                        addProperty("end", it.last)
                    }
                    add("wifiRssiRange", wifiRssiRange)
                }

                // Counters are sent only on WIFI, nested under the key wifiPerformance.
                it.wifiPerformanceStats?.takeIf { src.connection == ConnectionType.WIFI }?.let {
                    val wifiPerformanceStats = JsonObject().apply {
                        addProperty("txBad", it.txBad)
                        addProperty("txRetries", it.txRetries)
                        addProperty("txSuccess", it.txSuccess)
                        addProperty("rxSuccess", it.rxSuccess)
                    }
                    add("wifiPerformance", wifiPerformanceStats)
                }

                val cellDbmRange = it.cellDbmRange
                // isValidRange requires both bounds to differ from DbmRangeDefaults.range, so a
                // range that shares only its start or only its end with the default is still
                // dropped.
                if (isValidRange(cellDbmRange)) {
                    add(
                        "cellDbmRange",
                        JsonObject().apply {
                            addProperty("start", cellDbmRange.first)
                            addProperty("end", cellDbmRange.last)
                        }
                    )
                }

                // For UNKNOWN the block yields null, so identity and signal are skipped; any other
                // type supplies its cellClasses for the lookup below.
                when (type) {
                    CellType.UNKNOWN -> null
                    else -> cellData
                }?.let { c ->

                    c.identity?.let {
                        // Passing the concrete identity class makes Gson serialize that class's
                        // fields rather than those of the declared property type.
                        add("identity", gson.toJsonTree(it, type.cellClasses.identityClazz))
                    }

                    c.signalStrength?.let {
                        add("signalStrength", gson.toJsonTree(it, type.cellClasses.signalClazz))
                    }
                }

                // The user location is written whenever present, whatever the cell type.
                cellData.userLocation?.let {
                    add("userLocation", gson.toJsonTree(it, LocationReadable::class.java))
                }

                addProperty("callStatus", it.callStatus.getValue())
                addProperty("callType", it.callType.getValue())
                addProperty("nrState", it.nrState.getValue())

                // The secondary signal carries its own type and class, so it can belong to a
                // different radio type than the primary cell.
                cellData.secondaryCellSignal?.let {
                    addProperty("secondaryType", it.type.value)
                    add("secondarySignalStrength", gson.toJsonTree(it, it.clazz))
                }

                addProperty("carrierAggregation", it.isCarrierAggregationEnabled)
                addProperty("channel", it.channel)
                addProperty("duplexMode", it.duplexMode.getValue())

                // An empty secondary cell list omits the key rather than writing an empty array.
                it.secondaryCells.also { secondaryCellList ->
                    if (secondaryCellList.isNotEmpty()) {
                        add("secondaryCellDataList",
                            gson.toJsonTree(secondaryCellList, cellListType))
                    }
                }

                addProperty("isDataSubscription", it.isDataSubscription)
            }
        }
    }

    // A range whose bounds match the default range is treated as not measured
    private fun isValidRange(it: IntRange) = it.first != DbmRangeDefaults.range.first && it.last != DbmRangeDefaults.range.last
}
