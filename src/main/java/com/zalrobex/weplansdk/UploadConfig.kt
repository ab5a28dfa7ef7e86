/*
 * The default upload runs 3 parallel streams for at most 15 s with 100 ms sampling, so a full run
 * spans 150 sampling intervals.
 */
package com.zalrobex.weplansdk

/** The upload stream test's settings. */
interface UploadConfig : StreamTestSettings {
    object UploadConfigDefaults : UploadConfig {
        override val connectionSettings: ConnectionSettings = ConnectionSettings.Default
        override val ckSize: Int = 20
        override val parallelStreams: Int = 3
        override val streamDelay: Long = 300L
        override val graceTime: Double = 3.0
        override val maxTimeSeconds: Int = 15
        override val samplingMillis: Long = 100L
        override val timeAuto: Boolean = true
    }
}
