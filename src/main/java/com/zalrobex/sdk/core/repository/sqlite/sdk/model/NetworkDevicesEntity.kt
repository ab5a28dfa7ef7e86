/*
 * Stores one scan of the devices on the current network as a row of the network_devices table. The
 * row holds wifi data, location, IP, the connected device list, scan settings and the data SIM's
 * connection status, each kept as JSON or text. It extends SyncableEntity directly, so it has the
 * common columns but none of the event context. setCustomData writes the columns, and the getters
 * rebuild typed values from them on each read.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.weplansdk.NetworkDevicesSettings
import com.zalrobex.weplansdk.NetworkDevicesSyncable
import com.zalrobex.weplansdk.SimConnectionStatus
import com.zalrobex.weplansdk.WifiData
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "network_devices")
class NetworkDevicesEntity : SyncableEntity<NetworkDevicesSyncable>(), NetworkDevicesSyncable {

    object Field {
        const val WIFI_DATA = "wifi"
        const val LOCATION = "location"
        const val IP = "ip"
        const val DEVICES = "devices"
        const val SETTINGS = "settings"
        const val DATA_SIM_CONNECTION_STATUS = "data_sim_connection_status"
    }

    @DatabaseField(columnName = Field.WIFI_DATA)
    private var wifiDataJson: String? = null

    @DatabaseField(columnName = Field.LOCATION)
    private var locationJson: String? = null

    @DatabaseField(columnName = Field.IP)
    private var ipAddress: String? = null

    @DatabaseField(columnName = Field.DEVICES)
    private var devices: String? = null

    @DatabaseField(columnName = Field.SETTINGS)
    private var settingsJson: String? = null

    @DatabaseField(columnName = Field.DATA_SIM_CONNECTION_STATUS)
    private var dataSimConnectionStatus: String? = null

    /**
     * Never null: a missing column is replaced with NO_WIFI_JSON before parsing, and the !! throws
     * if EntityJson.from still yields null.
     */
    override val wifiData: WifiData
        get() = EntityJson.from(wifiDataJson ?: NO_WIFI_JSON, WifiData::class.java)!!

    private companion object {
        /** A row without wifi data reads as a network with no name, frequency or signal. */
        const val NO_WIFI_JSON = "{\"frequency\":0,\"linkSpeed\":0,\"rssi\":0}"
    }

    override val location: LocationReadable?
        get() = LocationReadable.fromJson(locationJson)

    /**
     * A null column reads as an empty string because the interface type is non-null.
     */
    override val ip: String
        get() = ipAddress ?: ""

    override val connectedDeviceList: List<ConnectedDevice>
        get() = ConnectedDevice.parseList(devices)

    override val settings: NetworkDevicesSettings?
        get() = EntityJson.from(settingsJson, NetworkDevicesSettings::class.java)

    /**
     * Overrides the base getter to read data_sim_connection_status, which setCustomData fills,
     * instead of the sim_connection_status column that setCommonInfo writes. The base column is
     * still stored but is not read through this property.
     */
    override val simConnectionStatus: SimConnectionStatus
        get() = EntityJson.from(dataSimConnectionStatus, SimConnectionStatus::class.java) ?: SimConnectionStatus.Unknown

    override fun setCustomData(syncableInfo: NetworkDevicesSyncable) {
        ipAddress = syncableInfo.ip
        wifiDataJson = EntityJson.to(syncableInfo.wifiData, WifiData::class.java)
        locationJson = syncableInfo.location?.toJsonString()
        devices = ConnectedDevice.toJson(syncableInfo.connectedDeviceList)
        settingsJson = syncableInfo.settings?.let { EntityJson.to(it, NetworkDevicesSettings::class.java) }
        dataSimConnectionStatus = EntityJson.to(syncableInfo.simConnectionStatus, SimConnectionStatus::class.java)
    }


}
