/*
 * Describes a syncable record of per-app traffic for one cell or Wi-Fi connection, and getAppList
 * gives one AppCellTraffic entry per app in the slot.
 */
package com.zalrobex.weplansdk

/** The traffic of each app on one cell (or Wi-Fi) during one time slot. */
interface AggregatedAppCellTrafficSyncable : Syncable {
    val granularity: Int
    val connectionType: ConnectionType
    val cellId: Long
    val cellType: CellType
    val cellIdentity: CellIdentity?
    val providerIpRange: String
    fun getAppList(): List<AppCellTraffic>
}
