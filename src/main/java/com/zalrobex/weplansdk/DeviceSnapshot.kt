/*
 * Groups the device's readings taken at timestamp. Memory, storage, CPU, battery and idle each
 * come as their own model, and the flags beside them are plain values.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** The device's state at one moment. */
interface DeviceSnapshot {
    val timestamp: WeplanDate
    val deviceUpMillis: Long
    val memory: MemoryInfo
    val storage: StorageInfo
    val cpu: CpuInfo
    val batteryInfo: BatteryInfo
    val idle: IdleInfo
    val powerSaverMode: Boolean
    val screenOn: Boolean
    val orientation: Orientation
    val dataSaver: DataSaverMode
    val hostAppActive: Boolean
}
