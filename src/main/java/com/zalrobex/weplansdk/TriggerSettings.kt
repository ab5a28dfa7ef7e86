/*
 * Two on/off switches; Default enables both the wifi scan trigger and the bad accuracy trigger.
 */
package com.zalrobex.weplansdk

/** Which events trigger a measurement. */
interface TriggerSettings {
    fun isScanWifiTriggerAvailable(): Boolean
    fun isBadAccuracyTriggerAvailable(): Boolean

    object Default : TriggerSettings {
        override fun isScanWifiTriggerAvailable(): Boolean = true
        override fun isBadAccuracyTriggerAvailable(): Boolean = true
    }
}
