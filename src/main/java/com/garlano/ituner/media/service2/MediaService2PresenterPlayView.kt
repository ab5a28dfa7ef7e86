/*
 * Shows the CONNECTING state for the current playable as playback starts, with position and
 * duration at zero and shouldKeepForeground set true.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState

internal fun notifyPlayStarting(
    presenter: MediaService2Presenter,
    isFavorite: Boolean
) = with(presenter) {
    view.updateView(
            PlayerState.CONNECTING, 0L, queueManager.hasPrevious, queueManager.hasNext,
            currentPlayable, isFavorite, duration = 0L, null,
            errorState = ErrorState.NONE, shouldKeepForeground = true
    )
}
