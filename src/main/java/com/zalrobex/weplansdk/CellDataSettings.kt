/*
 * Holds the thresholds used to group cell and Wi-Fi signal readings into dBm ranges, one set per
 * technology.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings.DbmRanges

/** The signal ranges cell data is grouped by, per technology and for wifi. */
interface CellDataSettings {
    val nrDbmRangeThresholds: DbmRanges
    val lteDbmRangeThresholds: DbmRanges
    val wcdmaRscpRangeThresholds: DbmRanges
    val wcdmaRssiRangeThresholds: DbmRanges
    val gsmDbmRangeThresholds: DbmRanges
    val cdmaDbmRangeThresholds: DbmRanges
    val wifiRssiRangeThresholds: DbmRanges

    /**
     * Every default is a DbmRanges built with no arguments, the same for each technology and for
     * Wi-Fi.
     */
    object Default : CellDataSettings {
        override val nrDbmRangeThresholds: DbmRanges = DbmRanges()
        override val lteDbmRangeThresholds: DbmRanges = DbmRanges()
        override val wcdmaRscpRangeThresholds: DbmRanges = DbmRanges()
        override val wcdmaRssiRangeThresholds: DbmRanges = DbmRanges()
        override val gsmDbmRangeThresholds: DbmRanges = DbmRanges()
        override val cdmaDbmRangeThresholds: DbmRanges = DbmRanges()
        override val wifiRssiRangeThresholds: DbmRanges = DbmRanges()
    }
}
