/*
 * Maps one aggregated app-usage record onto an OrmLite row in "app_usage". The base SyncableEntity
 * holds the shared columns. This class adds the usage-specific ones, and setCustomData fills them
 * from the syncable before the row is stored. Fields keep their defaults until setCustomData runs.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.AggregatedAppUsageSyncable
import com.zalrobex.weplansdk.AppUsageDetail
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per time slot of app usage; the apps are kept as one JSON list. */
@DatabaseTable(tableName = "app_usage")
class AppUsageEntity : SyncableEntity<AggregatedAppUsageSyncable>() {

    @DatabaseField(columnName = "mnc")
    private var mnc: Int = 0

    @DatabaseField(columnName = "granularity")
    private var granularity: Int = 0

    @DatabaseField(columnName = "id_ip_range")
    private var idIpRange: Int = 0

    @DatabaseField(columnName = "provider_ip_range")
    private var providerIpRange: String? = null

    /**
     * Filled from the syncable's ipRangeStart, just as provider_range_end is filled from
     * ipRangeEnd.
     */
    @DatabaseField(columnName = "provider_range_start")
    private var providerRangeStart: String? = null

    @DatabaseField(columnName = "provider_range_end")
    private var providerRangeEnd: String? = null

    @DatabaseField(columnName = "usage_stats_permission")
    private var usageStatsPermission: Boolean = false

    @DatabaseField(columnName = "wifi_consumption")
    private var wifiConsumption: Boolean = false

    @DatabaseField(columnName = "apps")
    private var apps: String? = null

    override fun setCustomData(syncableInfo: AggregatedAppUsageSyncable) {
        mnc = syncableInfo.mnc
        granularity = syncableInfo.granularity
        idIpRange = syncableInfo.idIpRange
        providerIpRange = syncableInfo.providerIpRange
        providerRangeStart = syncableInfo.ipRangeStart
        providerRangeEnd = syncableInfo.ipRangeEnd
        // Both flags are read through methods on the syncable and kept as booleans.
        usageStatsPermission = syncableInfo.hasUsageStatsPermission()
        wifiConsumption = syncableInfo.hasWifiConsumption()
        // Each app is written with the adapter for AppUsageDetail, and the pieces are joined into
        // one JSON array. An empty list is stored as "[]".
        apps = EntityJson.toList(syncableInfo.getAppList(), AppUsageDetail::class.java)
    }
}
