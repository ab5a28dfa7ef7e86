/*
 * Default sets the ban between wifi scans to 60 000.
 */
package com.zalrobex.weplansdk

/** How long the indoor KPI waits between wifi scans. */
interface IndoorBaseSettings {
    val wifiScanBanTime: Long

    object Default : IndoorBaseSettings {
        override val wifiScanBanTime: Long = 60_000L
    }
}
