/*
 * Records the bytes counted over a window, with its duration, direction, network, histogram and
 * the serving cell when known. A rate follows as bytes over durationInMillis: 1 250 000 bytes in 1
 * 000 ms is 1 250 bytes per ms.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell

/** The device's download or upload throughput over one sampling window. */
interface GlobalThroughputSyncable : EventualDatableKpi, Syncable {
    val cellSdk: Cell<CellIdentity, CellMetadata>?
    val settings: ThroughputSettings
    val bytes: Long
    val durationInMillis: Long
    val type: Type
    val network: NetworkType
    val sessionStats: ThroughputSessionStats?
    val foregroundPackageName: String
    val bytesHistogram: List<Long>

    /** The direction the bytes were counted in. */
    enum class Type(val value: Int) {
        // Download is 0 and Upload 1; Unknown takes -1, outside both. The enum has no lookup by
        // value.
        Unknown(-1), Download(0), Upload(1)
    }
}
