/*
 * The screen state with nullable on and off durations, paired in SerializerAdapters with
 * ScreenUsageInfoSerializer.
 */
package com.zalrobex.weplansdk

/** The screen state and how long it has been on or off, when known. */
interface ScreenUsageInfo {
    val screenState: ScreenState
    val screenOnElapsedTime: Long?
    val screenOffElapsedTime: Long?
}
