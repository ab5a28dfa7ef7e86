/*
 * Lets playback attach the current playable to crash reports and record non-fatal errors.
 */
package com.garlano.ituner.media.service2.dependencies.crashreporter

import com.garlano.mytuner.dataprovider.db.objects.Playable

/** Crash reporting seen by playback: the current playable as context, and non-fatal errors. */
interface CrashReporter {
    fun setPlayable(playable: Playable?)
    fun reportNonFatal(throwable: Throwable)
}
