/*
 * Pushes a connecting state for the given playable to the view, with position and duration set to
 * zero, no metadata and no error.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.garlano.mytuner.dataprovider.db.objects.Playable

internal class ResumePlayerUpdateViewCoroutine(
    private val presenter: MediaService2Presenter,
    private val playable: Playable,
    private val isFavorite: Boolean
) {


    suspend operator fun invoke() {
        // Previous and next availability are read from the queue manager when this runs, not when
        // the object is built.
        presenter.view.updateView(
            PlayerState.CONNECTING,
            0L,
            presenter.queueManager.hasPrevious,
            presenter.queueManager.hasNext,
            playable,
            isFavorite,
            0L,
            null,
            ErrorState.NONE,
            true
        )
    }
}
