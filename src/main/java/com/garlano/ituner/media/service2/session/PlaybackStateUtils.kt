/*
 * Maps a PlaybackStateCompat to the yes-or-no questions the screens ask. Each function takes a
 * nullable state, and the safe call turns null into a non-matching value, so a null state answers
 * false everywhere.
 */
package com.garlano.ituner.media.service2.session

import android.support.v4.media.session.PlaybackStateCompat

/** Reads the session's playback state as the screens need it; a null state is idle. */
object PlaybackStateUtils {
    @JvmStatic
    fun isPlaying(state: PlaybackStateCompat?): Boolean = state?.state == PlaybackStateCompat.STATE_PLAYING

    @JvmStatic
    fun isLoading(state: PlaybackStateCompat?): Boolean = when (state?.state) {
        // Connecting and buffering both count as loading; paused, stopped, error and null do not.
        PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_BUFFERING -> true
        else -> false
    }

    @JvmStatic
    fun isLoadingOrPlaying(state: PlaybackStateCompat?): Boolean = isPlaying(state) || isLoading(state)
}
