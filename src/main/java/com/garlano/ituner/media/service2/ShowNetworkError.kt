/*
 * Sends the network error state straight to the view on the caller's thread, without launching a
 * coroutine.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.garlano.mytuner.dataprovider.db.objects.Playable

/**
 * Shows the error state for [playable] with [ErrorState.NETWORK_UNREACHABLE].
 */
internal fun MediaService2Presenter.showNetworkError(playable: Playable?, isFavorite: Boolean) {
    // Position and duration are zero and the foreground flag is false, while the previous and next
    // flags still come from the queue.
    view.updateView(
        PlayerState.ERROR, 0L, queueManager.hasPrevious, queueManager.hasNext,
        playable, isFavorite, 0L, null, ErrorState.NETWORK_UNREACHABLE, false,
    )
}
