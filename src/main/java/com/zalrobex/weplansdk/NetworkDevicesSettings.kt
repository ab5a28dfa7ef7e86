/*
 * Scan settings with a Default: a delay of 86,400,000 (24 × 60 × 60 × 1000) and a timeout of
 * 1,000.
 */
package com.zalrobex.weplansdk

/** The network devices scan: its timeout and the minimum time between sends. */
interface NetworkDevicesSettings {
    fun getDelay(): Long
    fun getTimeout(): Int

    object Default : NetworkDevicesSettings {
        override fun getDelay(): Long = 86_400_000L
        override fun getTimeout(): Int = 1_000
    }
}
