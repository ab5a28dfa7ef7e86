/*
 * Battery counters, current, capacity, energy counter and charging status, read at one moment.
 */
package com.zalrobex.weplansdk

/** The battery's counters and charging state, as BatteryManager reports them. */
interface PowerInfo {
    val chargeCounter: Int
    val currentNow: Int
    val currentAverage: Int
    val capacity: Int
    val energyCounter: Long
    val batteryStatus: BatteryStatus
}
