/*
 * Mirrors an Android sensor's description as read-only properties. Reporting mode and type are
 * already mapped to SensorReportingMode and SensorType.
 */
package com.zalrobex.weplansdk

/** An Android sensor's description, as android.hardware.Sensor gives it. */
interface SensorInfo {
    val reportingMode: SensorReportingMode
    val fifoMaxEventCount: Int
    val minDelay: Int
    val fifoReservedEventCount: Int
    val typeName: String
    val vendor: String
    val resolution: Float
    val name: String
    val type: SensorType
    val power: Float
    val maxDelay: Int
    val version: Int
    val maximumRange: Float
}
