/*
 * Six read-only limits. Default sets all byte thresholds and minimums to 0, allows 3 invalid
 * events per session and caps snapshots only at Int.MAX_VALUE.
 */
package com.zalrobex.weplansdk

/** When traffic counts as a throughput session, and when a session ends. */
interface ThroughputSettings {
    val thresholdDownloadBytes: Long
    val thresholdUploadBytes: Long
    val maxInvalidEventsPerSession: Int
    val maxSnapshotsPerSession: Int
    val minTotaDownloadBytes: Long
    val minTotaUploadBytes: Long

    object Default : ThroughputSettings {
        override val thresholdDownloadBytes: Long = 0L
        override val thresholdUploadBytes: Long = 0L
        override val maxInvalidEventsPerSession: Int = 3
        override val maxSnapshotsPerSession: Int = Int.MAX_VALUE
        override val minTotaDownloadBytes: Long = 0L
        override val minTotaUploadBytes: Long = 0L
    }
}
