/*
 * Turns a buffering change into a view update on VIEW_DISPATCHER, showing CONNECTING, PLAYING or
 * PAUSED with the player's current position and duration.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.notifyBufferingChanged(
    presenter: MediaService2Presenter,
    isBuffering: Boolean,
    isFavorite: Boolean
) {
    // Playing flag, position, duration and foreground choice are read before launching, so the
    // view gets the values from the moment of the event, not from when the view coroutine runs.
    val isPlaying = presenter.nativePlayer.isPlaying
    val updatePosition = presenter.nativePlayer.currentPosition
    val updateDuration = presenter.nativePlayer.duration
    val isForeground = presenter.onFocusChanged.shouldKeepForeground()
    launch(VIEW_DISPATCHER) {
        // Buffering wins: isBuffering true gives CONNECTING even when isPlaying is true, and
        // otherwise isPlaying picks PLAYING or PAUSED.
        val updatedState = if (isBuffering) PlayerState.CONNECTING else (if (isPlaying) PlayerState.PLAYING else PlayerState.PAUSED)
        // A playing player always keeps the foreground, whatever the focus handler says.
        val shouldKeepForeground = if (isPlaying) true else isForeground
        presenter.view.updateView(
            playerState = updatedState,
            position = updatePosition,
            hasPrevious = presenter.queueManager.hasPrevious,
            hasNext = presenter.queueManager.hasNext,
            playable = presenter.currentPlayable,
            isFavorite = isFavorite,
            duration = updateDuration,
            metadata = null,
            errorState = ErrorState.NONE,
            shouldKeepForeground = shouldKeepForeground
        )
    }
}
