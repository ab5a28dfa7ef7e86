/*
 * Carries the dBm ranges the remote settings send per technology, including both RSCP and RSSI for
 * WCDMA, plus a Wi-Fi range.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings.DbmRanges

/** The signal ranges of the cell data KPI as the remote settings send them. */
interface CellDataConfig {
    val nrRanges: DbmRanges
    val lteRanges: DbmRanges
    val wcdmaRscpRanges: DbmRanges
    val wcdmaRssiRanges: DbmRanges
    val gsmRanges: DbmRanges
    val cdmaRanges: DbmRanges
    val wifiRanges: DbmRanges
}
