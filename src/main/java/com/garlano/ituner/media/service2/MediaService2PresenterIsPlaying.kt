package com.garlano.ituner.media.service2

/**
 * Reports the native player's state, not the presenter's current playable.
 */
@Suppress("unused")
internal fun isPlayingNow(presenter: MediaService2Presenter) = presenter.nativePlayer.isPlaying
