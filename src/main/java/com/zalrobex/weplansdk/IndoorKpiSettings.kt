/*
 * Groups the indoor KPI's base and sensor settings in one object.
 */
package com.zalrobex.weplansdk

/** The indoor KPI's base and sensor settings. */
interface IndoorKpiSettings {
    val base: IndoorBaseSettings
    val sensor: IndoorSensorSettings
}
