/*
 * Resumes playback on the presenter's native player, then hands the view update and the success
 * report to coroutines launched in the caller's scope.
 */
package com.garlano.ituner.media.service2

import com.garlano.mytuner.dataprovider.db.objects.Playable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResumePlayerCoroutine(
    private val presenter: MediaService2Presenter,
    private val isLiveFeed: Boolean,
    private val playable: Playable,
    private val isFavorite: Boolean
) {

    suspend operator fun invoke(cs: CoroutineScope) {

        // Only a live feed on the local player shows a connecting view and restarts at the default
        // position; launch returns at once, so the seek and play calls do not wait for the view
        // update.
        if (isLiveFeed && presenter.nativePlayer.isUsingLocalPlayer) {
            cs.launch(VIEW_DISPATCHER) {
                ResumePlayerUpdateViewCoroutine(presenter, playable, isFavorite).invoke()
            }

            presenter.nativePlayer.seekToDefaultPosition()
        }

        presenter.nativePlayer.play()
        cs.launch(BACKGROUND_DISPATCHER) {
            ResumePlayerSuccessCoroutine(isLiveFeed, presenter, playable).invoke()
        }
    }
}
