/*
 * Declares no fields; DefaultIndoorSensor is one shared instance of the plain class.
 */
package com.zalrobex.weplansdk

/** The indoor KPI's sensor part; written and read field by field. */
open class IndoorSensorSettings {
    companion object {
        val DefaultIndoorSensor = IndoorSensorSettings()
    }
}
