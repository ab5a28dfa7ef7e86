/*
 * A memory snapshot in bytes, with an all-zero Default.
 */
package com.zalrobex.weplansdk

/** The device's memory at one moment, in bytes. */
interface MemoryInfo {
    fun getAvailable(): Long
    fun getTotal(): Long
    fun getThreshold(): Long
    fun isLow(): Boolean

    /**
     * Default reports a total of zero, so a ratio such as available/total must check for zero
     * first, since Long division by zero throws.
     */
    object Default : MemoryInfo {
        override fun getAvailable(): Long = 0L
        override fun getTotal(): Long = 0L
        override fun getThreshold(): Long = 0L
        override fun isLow(): Boolean = false
    }
}
