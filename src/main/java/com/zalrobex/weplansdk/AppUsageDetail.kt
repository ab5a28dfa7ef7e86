/*
 * Describes one app within an AggregatedAppUsageSyncable. The same four figures (bytes in, bytes
 * out, time in millis and launches) repeat for Wi-Fi, 2G, 3G, 4G and an unknown network, so a new
 * network type needs all four.
 */
package com.zalrobex.weplansdk

/** One app's bytes, usage time and launches per network generation during one time slot. */
interface AppUsageDetail {
    val uid: Int
    val packageName: String
    val appName: String

    val bytesInWifi: Long
    val bytesOutWifi: Long
    val timeUsageWifiInMillis: Long
    val launchesWifi: Int

    val bytesIn2G: Long
    val bytesOut2G: Long
    val timeUsage2GInMillis: Long
    val launches2G: Int

    val bytesIn3G: Long
    val bytesOut3G: Long
    val timeUsage3GInMillis: Long
    val launches3G: Int

    val bytesIn4G: Long
    val bytesOut4G: Long
    val timeUsage4GInMillis: Long
    val launches4G: Int

    val bytesInUnknown: Long
    val bytesOutUnknown: Long
    val timeUsageUnknownInMillis: Long
    val launchesUnknown: Int
}
