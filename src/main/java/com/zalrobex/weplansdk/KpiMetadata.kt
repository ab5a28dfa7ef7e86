/*
 * Typed keys that name each synced KPI and fix, through DATA, which Syncable type its serializer
 * handles; KpiSerializerProvider reads that type argument to return a matching JsonSerializer.
 */
package com.zalrobex.weplansdk

/** The KPIs the SDK syncs; DATA is the record type a KPI sends. */
sealed class KpiMetadata<SNAPSHOT : SdkSnapshot, DATA : Syncable> {
    /**
     * Every object passes the same syncable type as SNAPSHOT and DATA. Because the class is
     * sealed, a when expression over a KpiMetadata must cover every object plus GenericKpi, so
     * adding an object breaks such expressions until they handle it.
     */
    object AppCellTrafficKpi : KpiMetadata<AggregatedAppCellTrafficSyncable, AggregatedAppCellTrafficSyncable>()
    object AppStatsKpi : KpiMetadata<AppStatsSyncable, AppStatsSyncable>()
    object AppUsageKpi : KpiMetadata<AggregatedAppUsageSyncable, AggregatedAppUsageSyncable>()
    object BatteryStatusKpi : KpiMetadata<BatteryStatusSyncable, BatteryStatusSyncable>()
    object CellDataKpi : KpiMetadata<CellDataSyncable, CellDataSyncable>()
    object GlobalThroughputKpi : KpiMetadata<GlobalThroughputSyncable, GlobalThroughputSyncable>()
    object IndoorKpi : KpiMetadata<IndoorDataSyncable, IndoorDataSyncable>()
    object LocationGroupKpi : KpiMetadata<LocationGroupSyncable, LocationGroupSyncable>()
    object LocationCellKpi : KpiMetadata<LocationCellSyncable, LocationCellSyncable>()
    object NetworkDevicesKpi : KpiMetadata<NetworkDevicesSyncable, NetworkDevicesSyncable>()
    object PhoneCallKpi : KpiMetadata<PhoneCallSyncable, PhoneCallSyncable>()
    object PingKpi : KpiMetadata<NetworkPingInfoSyncable, NetworkPingInfoSyncable>()
    object ScanWifiKpi : KpiMetadata<ScanWifiSyncable, ScanWifiSyncable>()
    object VideoKpi : KpiMetadata<VideoInfoSyncable, VideoInfoSyncable>()
    object WebKpi : KpiMetadata<WebInfoSyncable, WebInfoSyncable>()
    /**
     * GenericKpi, declared next, is a plain class rather than an object, so two instances with the
     * same name are not equal; compare their names instead.
     */
    object SpeedTestKpi : KpiMetadata<SpeedTestInfoSyncable, SpeedTestInfoSyncable>()

    /** A KPI with no serializer of its own, known by its name. */
    class GenericKpi(val name: String) : KpiMetadata<Syncable, Syncable>()
}
