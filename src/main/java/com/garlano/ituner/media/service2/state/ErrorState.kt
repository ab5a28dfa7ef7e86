package com.garlano.ituner.media.service2.state

import android.support.v4.media.session.PlaybackStateCompat

enum class ErrorState {
    NONE,

    // Whole-app errors: error state until something gets resolved
    NETWORK_UNREACHABLE,
    GEOLOCATION_INVALID,

    // Playable error: error state until user chooses another Playable
    PLAYABLE_UNAVAIALBLE,
    PLAYABLE_LOAD_ERROR
}

/**
 * PlaybackStateCompat has no code for every state here, so several map to the same one, and NONE
 * still yields a code; callers should only report it alongside an error state.
 */
fun ErrorState.toAndroid(): Int {
    return when (this) {
        ErrorState.NONE -> PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR
        ErrorState.NETWORK_UNREACHABLE -> PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR
        ErrorState.GEOLOCATION_INVALID -> PlaybackStateCompat.ERROR_CODE_NOT_AVAILABLE_IN_REGION
        ErrorState.PLAYABLE_UNAVAIALBLE -> PlaybackStateCompat.ERROR_CODE_NOT_AVAILABLE_IN_REGION
        ErrorState.PLAYABLE_LOAD_ERROR -> PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR
    }
}
