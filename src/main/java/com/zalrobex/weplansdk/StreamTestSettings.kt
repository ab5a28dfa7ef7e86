/*
 * Settings shared by download and upload stream tests, from connection settings to sampling and
 * time limits.
 */
package com.zalrobex.weplansdk

/** How a download or upload stream test runs. */
interface StreamTestSettings {
    val connectionSettings: ConnectionSettings
    val ckSize: Int
    val parallelStreams: Int
    val streamDelay: Long
    val graceTime: Double
    val maxTimeSeconds: Int
    val samplingMillis: Long
    val timeAuto: Boolean
}
