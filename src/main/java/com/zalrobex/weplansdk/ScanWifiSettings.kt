/*
 * Gathers the wifi scan limits behind one interface. Default is one implementation with fixed
 * values.
 */
package com.zalrobex.weplansdk

/** Limits of the wifi scan KPI. */
interface ScanWifiSettings {
    val maxWifi: Int
    val banTime: Long
    val forceScanBanTime: Long
    val minWifiRssi: Int

    object Default : ScanWifiSettings {
        override val maxWifi: Int = 20
        override val banTime: Long = 300_000L
        override val forceScanBanTime: Long = 600_000L
        override val minWifiRssi: Int = -90
    }
}
