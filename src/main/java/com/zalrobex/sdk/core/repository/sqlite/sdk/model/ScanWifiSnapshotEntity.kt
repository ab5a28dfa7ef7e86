/*
 * Persists one Wi-Fi scan as a row and reads it back as a ScanWifiSyncable. setCustomData
 * serializes the connected network, the location and the scan list to JSON. The mobility status
 * and the network count are kept as plain columns. Each getter parses its column again on access.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.ScanWifiSyncable
import com.zalrobex.weplansdk.WifiData
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per Wi-Fi scan: the networks seen (one JSON list), the connected one and where. */
@DatabaseTable(tableName = "scan_wifi_snapshot")
class ScanWifiSnapshotEntity : SyncableEntity<ScanWifiSyncable>(), ScanWifiSyncable {

    @DatabaseField(columnName = "wifi_data")
    private var wifiDataJson: String? = null

    @DatabaseField(columnName = "location")
    private var locationJson: String? = null

    /**
     * Holds UNKNOWN's string until setCustomData writes the scan's status.
     */
    @DatabaseField(columnName = "mobility")
    private var mobility: String = MobilityStatus.UNKNOWN.value

    /**
     * Copied from totalWifiCount as given; it is not computed from the stored scan list.
     */
    @DatabaseField(columnName = "total_wifi")
    private var totalWifi: Int = 0

    @DatabaseField(columnName = "scan_wifi_list")
    private var scanWifiList: String? = null

    override val wifiData: WifiData?
        get() = EntityJson.from(wifiDataJson, WifiData::class.java)

    /**
     * The location goes through LocationReadable's own toJsonString and fromJson pair rather than
     * EntityJson. Writer and reader must stay matched.
     */
    override val location: LocationReadable?
        get() = LocationReadable.fromJson(locationJson)

    override val mobilityStatus: MobilityStatus
        get() = MobilityStatus.fromString(mobility)

    override val totalWifiCount: Int
        get() = totalWifi

    override fun getScanWifiList(): List<ScanWifiData> = EntityJson.listFrom(scanWifiList, ScanWifiData::class.java)

    override fun setCustomData(syncableInfo: ScanWifiSyncable) {
        wifiDataJson = syncableInfo.wifiData?.let { EntityJson.to(it, WifiData::class.java) }
        locationJson = syncableInfo.location?.toJsonString()
        mobility = syncableInfo.mobilityStatus.value
        totalWifi = syncableInfo.totalWifiCount
        scanWifiList = EntityJson.toList(syncableInfo.getScanWifiList(), ScanWifiData::class.java)
    }
}
