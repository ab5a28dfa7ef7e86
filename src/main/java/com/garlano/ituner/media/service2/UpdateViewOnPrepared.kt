/*
 * Applies the post-preparation state to the view on the caller's thread, using the position and
 * duration the caller supplies.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState

internal fun MediaService2Presenter.updateViewOnPrepared(
    isPlaying: Boolean,
    pos: Long,
    isFavorite: Boolean,
    dur: Long,
) {
    val state = if (isPlaying) PlayerState.PLAYING else PlayerState.PAUSED
    view.updateView(
        state,
        pos,
        queueManager.hasPrevious,
        queueManager.hasNext,
        currentPlayable,
        isFavorite,
        dur,
        null,
        ErrorState.NONE,
        onFocusChanged.shouldKeepForeground(),
    )
    // Only a playing start raises the success signal, and only after the full view update.
    if (isPlaying) {
        view.showPlayStartedSuccess()
    }
}
