package com.garlano.ituner.media.service2.state

import android.support.v4.media.session.PlaybackStateCompat

enum class PlayerState {
    IDLE,
    // no content

    ERROR,
    // player failure

    CONNECTING,
    // no error
    // no player failure
    // metadata or stream still loading
    // player not ready with content

    PLAYING,
    // player ready with content
    // playing

    PAUSED,
    // player ready with content
    // not playing

    STOPPED
    // no content
    // stopped by user OR
    // stopped in response to error
}

/**
 * One-to-one mapping onto the session's playback state constants; adding a PlayerState value makes
 * this when fail to compile until it is mapped.
 */
fun PlayerState.toAndroid(): Int {
    return when (this) {
        PlayerState.IDLE -> PlaybackStateCompat.STATE_NONE
        PlayerState.ERROR -> PlaybackStateCompat.STATE_ERROR
        PlayerState.CONNECTING -> PlaybackStateCompat.STATE_CONNECTING
        PlayerState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
        PlayerState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
        PlayerState.STOPPED -> PlaybackStateCompat.STATE_STOPPED
    }
}
