/*
 * Summarizes the battery over one slot: the minimum, maximum, start and end percentages, the time
 * spent in each charging state and a cell for each state.
 */
package com.zalrobex.weplansdk

/** Battery levels and time per charging state over one time slot, with the cell seen in each state. */
interface BatteryStatusSyncable : Syncable {
    val minBatteryPercentageLevel: Int
    val maxBatteryPercentageLevel: Int
    val batteryStartPercentageLevel: Int
    val batteryEndPercentageLevel: Int
    /**
     * The times and cells are nullable, so a record may lack any of them.
     */
    val chargingTimeInMillis: Long?
    val fullTimeInMillis: Long?
    val dischargingTimeInMillis: Long?
    val notChargingTimeInMillis: Long?
    val granularity: Int
    val cellCharging: CellData2?
    val cellFull: CellData2?
    val cellDischarging: CellData2?
    val cellNotCharging: CellData2?
}
