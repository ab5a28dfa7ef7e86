/*
 * Contract for the warning sound; playWarning reports its end through the onComplete callback.
 */
package com.garlano.ituner.media.service2.dependencies.unavailable

/** Plays the short "station not available" warning. */
interface UnavailableSound {
    fun playWarning(onComplete: () -> Unit)
    fun stopWarning()
    fun release()
}
