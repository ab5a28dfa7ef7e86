/*
 * DownloadSettingsDefaults runs 3 parallel streams with a stream delay of 300, stops after at most
 * 15 seconds, samples every 100 ms and uses the default connection settings.
 */
package com.zalrobex.weplansdk

/** The download stream test's settings. */
interface DownloadSettings : StreamTestSettings {
    object DownloadSettingsDefaults : DownloadSettings {
        override val connectionSettings: ConnectionSettings = ConnectionSettings.Default
        override val ckSize: Int = 100
        override val parallelStreams: Int = 3
        override val streamDelay: Long = 300L
        override val graceTime: Double = 1.5
        override val maxTimeSeconds: Int = 15
        override val samplingMillis: Long = 100L
        override val timeAuto: Boolean = true
    }
}
