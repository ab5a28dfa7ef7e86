/*
 * Reports a play or pause change to the view. Position, duration and the focus handler's
 * foreground choice are read first, then applied on the view dispatcher.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun MediaService2Presenter.notifyPlayPauseChanged(
    scope: CoroutineScope,
    isPlaying: Boolean,
    isFavorite: Boolean,
) {
    val pos = nativePlayer.currentPosition
    val dur = nativePlayer.duration
    val keepForeground = onFocusChanged.shouldKeepForeground()
    scope.launch(VIEW_DISPATCHER) {
        val state = if (isPlaying) PlayerState.PLAYING else PlayerState.PAUSED
        // A playing state always keeps the foreground. A paused state passes on whatever the focus
        // handler returned before the launch.
        view.updateView(
            state, pos, queueManager.hasPrevious, queueManager.hasNext,
            currentPlayable, isFavorite, dur, null, ErrorState.NONE,
            if (isPlaying) true else keepForeground,
        )
    }
}
