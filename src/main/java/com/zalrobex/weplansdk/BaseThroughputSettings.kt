/*
 * Holds the histogram switch shared by all throughput profiles, and the default turns histogram
 * saving off.
 */
package com.zalrobex.weplansdk

/** Settings shared by all throughput profiles. */
interface BaseThroughputSettings {
    fun shouldSaveBytesHistogram(): Boolean

    object Default : BaseThroughputSettings {
        override fun shouldSaveBytesHistogram(): Boolean = false
    }
}
