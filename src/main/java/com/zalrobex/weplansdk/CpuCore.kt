/*
 * Holds one core's readings, which CpuStatus combines across cores.
 */
package com.zalrobex.weplansdk

/** One CPU core's frequencies (kHz) and temperature, when known. */
interface CpuCore {
    val index: Int
    val freqMin: Int
    val freqMax: Int
    val freqCurrent: Int
    val temp: Int?

    object Default : CpuCore {
        override val index: Int = -1
        override val freqMin: Int = 0
        override val freqMax: Int = 0
        override val freqCurrent: Int = 0
        override val temp: Int? = null
    }
}
