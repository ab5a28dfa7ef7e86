/*
 * Contract whose calls bracket playback: startTracking opens the span that stopAndSync closes.
 */
package com.garlano.ituner.media.service2.dependencies.timestatistics

/** Measures listening time between start and stop and adds it to the usage totals. */
interface UpdatePlayTimeUseCase {
    fun startTracking()
    fun stopAndSync()
    fun reset()
}
