/*
 * Holds one app's traffic in a slot, keyed by uid. Name and package are nullable, so only the uid
 * is sure to be set.
 */
package com.zalrobex.weplansdk

/** The bytes one app moved on one network type during one time slot. */
interface AppCellTraffic {
    val appUid: Int
    val appName: String?
    val appPackage: String?
    val bytesIn: Long
    val bytesOut: Long
    val networkType: NetworkType
    val duration: Long
    val granularity: Int
}
