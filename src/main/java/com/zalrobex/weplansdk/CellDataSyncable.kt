/*
 * Describes one slot's record on a cell or Wi-Fi. It holds the time and bytes, the cell with its
 * location, and the roaming, call and 5G state. It also holds the host app's foreground time and
 * launches, light and deep idle time, and Wi-Fi details.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.utils.date.WeplanDate

/** The time and traffic spent on one cell (or Wi-Fi) during one time slot. */
interface CellDataSyncable : Syncable {
    val cellData: CellInfo
    val network: NetworkType
    val connection: ConnectionType
    val granularityInMinutes: Int
    val durationInMillis: Long
    val bytesIn: Long
    val bytesOut: Long
    val creationDate: WeplanDate
    val cellReconnectionCounter: Int
    val dataRoamingStatus: RoamingStatus
    val appHostForegroundDurationInMillis: Long
    val appHostLaunches: Int
    val idleStateLightDurationMillis: Long
    val idleStateDeepDurationMillis: Long
    /**
     * The Wi-Fi fields are nullable, unlike the cell fields.
     */
    val wifiInfo: WifiInfo?
    val wifiRssiRange: IntRange?
    val wifiPerformanceStats: WifiPerformanceCounters?
    val cellDbmRange: IntRange
    val callStatus: CallStatus
    val callType: CallType
    val nrState: NrState
    val isCarrierAggregationEnabled: Boolean
    val channel: Int
    val duplexMode: DuplexMode
    val secondaryCells: List<Cell<CellIdentity, CellMetadata>>
    val isDataSubscription: Boolean

    /** The cell, with where the user was on it. */
    interface CellInfo : CellData {
        val userLocation: LocationReadable?
    }

    /** The Wi-Fi the slot was spent on. */
    interface WifiInfo : WifiProviderInfo {
        val rssi: Int?
        val frequency: Int?
    }
}
