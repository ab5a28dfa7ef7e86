/*
 * Maps one indoor sample onto a row of "indoor". setCustomData stores the screen usage as JSON. It
 * stores the network and its coverage as numeric values, and the ringer mode as its value. The
 * Wi-Fi scan, the sensor states and the neighbouring cells each become one JSON array written by
 * EntityJson with that element class's adapter. The list columns start as "[]", so a row saved
 * before setCustomData holds empty arrays, not NULL.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.weplansdk.IndoorDataSyncable
import com.zalrobex.weplansdk.ScreenUsageInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per indoor sample: screen use, ringer, Wi-Fi scan, sensors and neighbouring cells. */
@DatabaseTable(tableName = "indoor")
class IndoorEntity : EventSyncableEntity<IndoorDataSyncable>() {

    @DatabaseField(columnName = "screen_usage")
    private var screenUsage: String? = null

    @DatabaseField(columnName = "network")
    private var network: Int = 0

    @DatabaseField(columnName = "coverage")
    private var coverage: Int = 0

    /**
     * Starts as the value of RingerMode.Unknown until setCustomData copies the real mode.
     */
    @DatabaseField(columnName = "ringer_mode")
    private var ringerMode: Int = IndoorDataSyncable.RingerMode.Unknown.value

    @DatabaseField(columnName = "scan_wifi")
    private var scanWifi: String = "[]"

    @DatabaseField(columnName = "sensor_status")
    private var sensorStatus: String = "[]"

    @DatabaseField(columnName = "neighbouring_cells")
    private var neighbouringCells: String = "[]"

    override fun setCustomData(syncableInfo: IndoorDataSyncable) {
        screenUsage = EntityJson.to(syncableInfo.screenUsageInfo, ScreenUsageInfo::class.java)
        network = syncableInfo.network.value
        coverage = syncableInfo.network.coverage.value
        ringerMode = syncableInfo.ringerMode.value
        // Each scan result is written with the adapter that GsonFactory gives for ScanWifiData.
        scanWifi = EntityJson.toList(syncableInfo.scanWifiList, ScanWifiData::class.java)
        sensorStatus = EntityJson.toList(syncableInfo.currentSensorStatus, SensorEventInfo::class.java)
        // The neighbouring cells are written with the adapter for SecondaryCell.
        neighbouringCells = EntityJson.toList(syncableInfo.neighbouringCells, SecondaryCell::class.java)
    }
}
