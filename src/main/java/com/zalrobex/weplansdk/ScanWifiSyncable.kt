/*
 * The syncable form of a wifi scan. It adds scan fields to Syncable and exposes the network list
 * through getScanWifiList() rather than a property. wifiData and location may be null.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData

/** One Wi-Fi scan: the networks seen, the one connected to and where. */
interface ScanWifiSyncable : Syncable {
    val wifiData: WifiData?
    val location: LocationReadable?
    val mobilityStatus: MobilityStatus
    val totalWifiCount: Int
    fun getScanWifiList(): List<ScanWifiData>
}
