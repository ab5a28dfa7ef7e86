/*
 * Collects the readings an indoor/outdoor decision rests on: wifi scans, sensor events,
 * neighbouring cells, and ringer and battery state. The neighbour list uses star projections, so
 * cells of different technologies share one list.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData

/** What the device sensed at one moment to tell indoor from outdoor. */
interface IndoorDataSyncable : EventualDatableKpi, Syncable {
    val screenUsageInfo: ScreenUsageInfo
    val network: NetworkType
    val batteryInfo: BatteryInfo
    val ringerMode: RingerMode
    val scanWifiList: List<ScanWifiData>
    val currentSensorStatus: List<SensorEventInfo>
    val neighbouringCells: List<SecondaryCell<*, *>>

    /** The ringer mode, with AudioManager's codes. */
    enum class RingerMode(val value: Int) {
        // Unknown takes -1, outside AudioManager's 0 to 2. The enum has no lookup by value.
        Unknown(-1), Silent(0), Vibrate(1), Normal(2)
    }
}
