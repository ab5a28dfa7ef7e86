package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.weplansdk.NetworkDevices
import com.zalrobex.weplansdk.NetworkDevicesInfo
import com.zalrobex.weplansdk.NetworkSettings
import com.zalrobex.weplansdk.SimConnectionStatus
import com.zalrobex.weplansdk.WifiData
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One row per network device scan, with nested objects kept as JSON text.
 */
@DatabaseTable(tableName = "network_devices")
class NetworkDevicesEntity : SyncableEntity<NetworkDevicesInfo>(), NetworkDevices {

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

    override val wifiData: WifiData
        get() = WifiData.fromJsonString(wifiDataJson) ?: WifiData.Default

    override val location: LocationReadable?
        get() = LocationReadable.fromJsonString(locationJson)

    /**
     * A null column reads back as an empty string, so callers never see null.
     */
    override val ip: String
        get() = ipAddress ?: ""

    override val connectedDeviceList: List<ConnectedDevice>
        get() = ConnectedDevice.listFromJsonString(devices)

    override val settings: NetworkSettings?
        get() = settingsJson?.let { NetworkSettings.fromJsonString(it) }

    override val simConnectionStatus: SimConnectionStatus
        get() = dataSimConnectionStatus?.let { SimConnectionStatus.fromJsonString(it) } ?: SimConnectionStatus.Default

    /**
     * Unlike the event entities, wifi data and SIM status are serialized even when empty, so the
     * Default fallbacks on read only apply to rows whose column is null.
     */
    override fun setCustomData(syncableInfo: NetworkDevicesInfo) {
        ipAddress = syncableInfo.ip
        wifiDataJson = syncableInfo.wifiData.toJsonString()
        locationJson = syncableInfo.location?.toJsonString()
        devices = ConnectedDevice.listToJsonString(syncableInfo.connectedDeviceList)
        settingsJson = syncableInfo.settings?.toJsonString()
        dataSimConnectionStatus = syncableInfo.simConnectionStatus.toJsonString()
    }


}
