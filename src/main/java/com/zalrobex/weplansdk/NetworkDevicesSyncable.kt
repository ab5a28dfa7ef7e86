/*
 * Record of one network devices scan: the Wi-Fi data, the IP, each connected device found, and the
 * optional location and settings in force.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice

/** One scan of the devices on the Wi-Fi network the device is on. */
interface NetworkDevicesSyncable : Syncable {
    val wifiData: WifiData
    val location: LocationReadable?
    val ip: String
    val connectedDeviceList: List<ConnectedDevice>
    val settings: NetworkDevicesSettings?
}
