/*
 * Pushes an idle view state after a connection returns, with the player's current position and
 * duration and the foreground flag set to true.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun MediaService2Presenter.resumePlayAfterConnect(scope: CoroutineScope, isFavorite: Boolean) {
    // Position and duration are read before the launch, so the view gets the values from the
    // moment of the call.
    val pos = nativePlayer.currentPosition
    val dur = nativePlayer.duration
    scope.launch(VIEW_DISPATCHER) {
        view.updateView(
            PlayerState.IDLE, pos, queueManager.hasPrevious, queueManager.hasNext,
            currentPlayable, isFavorite, dur, null, ErrorState.NONE, true,
        )
    }
}
