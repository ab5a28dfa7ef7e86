/*
 * Pairs the indoor base settings with the sensor acquisition settings for storage.
 */
package com.zalrobex.weplansdk

/** The indoor KPI's stored settings: its base part and its sensor acquisition. */
interface IndoorSettings {
    val indoorSettings: IndoorBaseSettings
    val sensorSettings: SensorAcquisitionSettings
}
