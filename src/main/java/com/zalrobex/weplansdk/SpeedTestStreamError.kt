/*
 * Three read-only values with no behavior; implementations supply them from a stopped stream.
 */
package com.zalrobex.weplansdk

/** Where a speed test stream stopped: time and bytes at the last snapshot, and its progress. */
interface SpeedTestStreamError {
    val snapshotMillis: Long
    val snapshotBytes: Long
    val progress: Double
}
