/*
 * Thresholds that decide which location fixes feed the location-cell KPI, with a Default set.
 */
package com.zalrobex.weplansdk

/** Which locations count for the location-cell KPI, and how long a cell is banned after one. */
interface LocationCellSettings {
    val locationMinAccuracy: Int
    val locationMaxTimeElapsedMillis: Int
    val locationGeohashLevel: Int
    val cellBanTime: Long

    object Default : LocationCellSettings {
        override val locationMinAccuracy: Int = 100
        /**
         * 60,000 ms is one minute.
         */
        override val locationMaxTimeElapsedMillis: Int = 60_000
        override val locationGeohashLevel: Int = 7
        override val cellBanTime: Long = 3_600_000L
    }
}
