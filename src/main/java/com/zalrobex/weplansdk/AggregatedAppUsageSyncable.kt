/*
 * Describes a syncable record of per-app usage in one slot, tied to a Wi-Fi provider and its IP
 * range, and getAppList gives one AppUsageDetail per app.
 */
package com.zalrobex.weplansdk

/** The usage of each app during one time slot, with the Wi-Fi provider it was used on. */
interface AggregatedAppUsageSyncable : Syncable {
    val mnc: Int
    val granularity: Int
    val idIpRange: Int
    val providerIpRange: String
    val ipRangeStart: String
    val ipRangeEnd: String
    fun hasUsageStatsPermission(): Boolean
    fun hasWifiConsumption(): Boolean
    fun getAppList(): List<AppUsageDetail>
}
