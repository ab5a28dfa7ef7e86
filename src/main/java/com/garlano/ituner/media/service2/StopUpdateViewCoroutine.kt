/*
 * Shows a stopped state for the presenter's current playable, with position and duration set to
 * zero, no metadata and no error.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState

internal class StopUpdateViewCoroutine(
    private val presenter: MediaService2Presenter,
    private val isFavorite: Boolean
) {

    suspend operator fun invoke() {
        // The final argument is false here, while the resume connecting update passes true.
        presenter.view.updateView(
            PlayerState.STOPPED,
            0L,
            presenter.queueManager.hasPrevious,
            presenter.queueManager.hasNext,
            presenter.currentPlayable,
            isFavorite, 0L,
            null,
            ErrorState.NONE,
            false
        )
    }

}
