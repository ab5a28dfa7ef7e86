/*
 * Maps each KPI metadata value to the Gson serializer that turns its Syncable records into JSON.
 * The object builds one SerializerInfo per record type when it is initialised, pairing the record
 * class with its converter. getSerializer only picks among these shared instances, so every call
 * for the same KPI returns the same serializer object. Generic KPIs fall through to a catch-all
 * entry typed on Syncable itself.
 */
package com.zalrobex.sdk.core.domain.api.serializer

import com.zalrobex.sdk.core.domain.api.serializer.converter.AggregatedAppCellTrafficSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.AggregatedAppUsageSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.AppStatsSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.BatteryStatusSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.CellDataSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.GlobalThroughputSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.IndoorDataSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.LocationCellSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.LocationGroupSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.NetworkDevicesSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.NetworkPingInfoSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.PhoneCallSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.ScanWifiSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.SpeedTestInfoSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.VideoInfoSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.WebInfoSyncableSerializer
import com.zalrobex.weplansdk.AggregatedAppCellTrafficSyncable
import com.zalrobex.weplansdk.AggregatedAppUsageSyncable
import com.zalrobex.weplansdk.AppStatsSyncable
import com.zalrobex.weplansdk.BatteryStatusSyncable
import com.zalrobex.weplansdk.CellDataSyncable
import com.zalrobex.weplansdk.GlobalThroughputSyncable
import com.zalrobex.weplansdk.IndoorDataSyncable
import com.zalrobex.weplansdk.KpiMetadata
import com.zalrobex.weplansdk.KpiSerializerProvider
import com.zalrobex.weplansdk.LocationCellSyncable
import com.zalrobex.weplansdk.LocationGroupSyncable
import com.zalrobex.weplansdk.NetworkDevicesSyncable
import com.zalrobex.weplansdk.NetworkPingInfoSyncable
import com.zalrobex.weplansdk.PhoneCallSyncable
import com.zalrobex.weplansdk.ScanWifiSyncable
import com.zalrobex.weplansdk.SerializerInfo
import com.zalrobex.weplansdk.SpeedTestInfoSyncable
import com.zalrobex.weplansdk.Syncable
import com.zalrobex.weplansdk.VideoInfoSyncable
import com.zalrobex.weplansdk.WebInfoSyncable
import com.google.gson.JsonSerializer

object CustomKpiSerializerProvider: KpiSerializerProvider {

    /**
     * Each field pairs a record class with the converter for it. The class must be the DATA type
     * of the KpiMetadata that selects it in getSerializer, because the cast there cannot check it.
     */
    private val cellTrafficSerializer = SerializerInfo(AggregatedAppCellTrafficSyncable::class.java, AggregatedAppCellTrafficSyncableSerializer())
    private val appStatsSerializer = SerializerInfo(AppStatsSyncable::class.java, AppStatsSyncableSerializer())
    private val appUsageSerializer = SerializerInfo(AggregatedAppUsageSyncable::class.java, AggregatedAppUsageSyncableSerializer())
    private val batteryStatusSerializer = SerializerInfo(BatteryStatusSyncable::class.java, BatteryStatusSyncableSerializer())
    private val cellDataSerializer = SerializerInfo(CellDataSyncable::class.java, CellDataSyncableSerializer())
    private val globalThroughputSerializer = SerializerInfo(GlobalThroughputSyncable::class.java, GlobalThroughputSyncableSerializer())
    private val indoorDataSerializer = SerializerInfo(IndoorDataSyncable::class.java, IndoorDataSyncableSerializer())
    private val locationGroupSerializer = SerializerInfo(LocationGroupSyncable::class.java, LocationGroupSyncableSerializer())
    private val locationCellSerializer = SerializerInfo(LocationCellSyncable::class.java, LocationCellSyncableSerializer())
    private val networkDevicesSerializer = SerializerInfo(NetworkDevicesSyncable::class.java, NetworkDevicesSyncableSerializer())
    private val phoneCallSerializer = SerializerInfo(PhoneCallSyncable::class.java, PhoneCallSyncableSerializer())
    private val networkPingInfoSerializer = SerializerInfo(NetworkPingInfoSyncable::class.java, NetworkPingInfoSyncableSerializer())
    private val scanWifiSerializer = SerializerInfo(ScanWifiSyncable::class.java, ScanWifiSyncableSerializer())
    private val videoInfoSerializer = SerializerInfo(VideoInfoSyncable::class.java, VideoInfoSyncableSerializer())
    private val webInfoSerializer = SerializerInfo(WebInfoSyncable::class.java, WebInfoSyncableSerializer())
    private val speedTestInfoSerializer = SerializerInfo(SpeedTestInfoSyncable::class.java, SpeedTestInfoSyncableSerializer())
    /**
     * Fallback for generic KPIs, typed on the Syncable base class. Its lambda returns null
     * whatever it is given, so this provider produces no JSON tree for generic KPIs.
     */
    private val anyKpiSerializer = SerializerInfo(Syncable::class.java, JsonSerializer<Syncable> { _, _, _ ->
        return@JsonSerializer null
    })

    /**
     * The suppression covers the final cast. The compiler cannot verify that cast because the when
     * branches yield SerializerInfo values with different type arguments.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <DATA : Syncable> getSerializer(kpiMetadata: KpiMetadata<*, DATA>): SerializerInfo<DATA, JsonSerializer<DATA>> {
        // The when is an expression with no else branch, so it has to cover every KpiMetadata
        // case, and a new KPI type needs a branch here. Singleton KPIs match by equality, while
        // GenericKpi is matched by type. For example, PingKpi yields the NetworkPingInfoSyncable
        // class paired with NetworkPingInfoSyncableSerializer.
        val serializer = when (kpiMetadata) {
            KpiMetadata.AppCellTrafficKpi -> cellTrafficSerializer
            KpiMetadata.AppStatsKpi -> appStatsSerializer
            KpiMetadata.AppUsageKpi -> appUsageSerializer
            KpiMetadata.BatteryStatusKpi -> batteryStatusSerializer
            KpiMetadata.CellDataKpi -> cellDataSerializer
            KpiMetadata.GlobalThroughputKpi -> globalThroughputSerializer
            KpiMetadata.IndoorKpi -> indoorDataSerializer
            KpiMetadata.LocationGroupKpi -> locationGroupSerializer
            KpiMetadata.LocationCellKpi -> locationCellSerializer
            KpiMetadata.NetworkDevicesKpi -> networkDevicesSerializer
            KpiMetadata.PhoneCallKpi -> phoneCallSerializer
            KpiMetadata.PingKpi -> networkPingInfoSerializer
            KpiMetadata.ScanWifiKpi -> scanWifiSerializer
            KpiMetadata.VideoKpi -> videoInfoSerializer
            KpiMetadata.WebKpi -> webInfoSerializer
            KpiMetadata.SpeedTestKpi -> speedTestInfoSerializer
            is KpiMetadata.GenericKpi -> anyKpiSerializer
        }

        // Generic type arguments are erased at runtime, so this cast always succeeds. A mismatch
        // between a KPI's DATA type and the paired class would only surface when the serializer is
        // later called with a record.
        return serializer as SerializerInfo<DATA, JsonSerializer<DATA>>
    }
}
