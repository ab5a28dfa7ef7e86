/*
 * Passes a seek result to the view. The caller supplies the state, position, duration and
 * foreground flag, and the queue's previous and next flags are read at call time.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState

internal fun MediaService2Presenter.updateViewOnSeekComplete(
    state: PlayerState,
    pos: Long,
    isFavorite: Boolean,
    dur: Long,
    keepForeground: Boolean,
) {
    view.updateView(
        state, pos, queueManager.hasPrevious, queueManager.hasNext,
        currentPlayable, isFavorite, dur, null, ErrorState.NONE, keepForeground,
    )
}
