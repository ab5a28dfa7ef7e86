/*
 * A read-only view of one wifi scan, which SerializerAdapters pairs with
 * ScanWifiSnapshotSerializer. wifiData and location are nullable, so readers must handle a scan
 * that has neither. totalWifiCount is its own property, not derived here from scanWifiList.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.utils.date.WeplanDate

/** One wifi scan: the networks seen, the connected one, where, and how the device moved. */
interface ScanWifiSnapshot {
    val date: WeplanDate
    val wifiData: WifiData?
    val location: LocationReadable?
    val scanWifiList: List<ScanWifiData>
    val mobilityStatus: MobilityStatus
    val totalWifiCount: Int
    val simConnectionStatus: SimConnectionStatus
}
