/*
 * Sends the presenter's current playable and the given metadata to the view as a playing or
 * connecting state, but only while the presenter's acceptMetadata flag is set; the flag and the
 * playing and local-player values are logged to Crashlytics first.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.session.MusicMetadata
import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class SendMetadataToViewCoroutine (
    private val presenter: MediaService2Presenter,
    private val isPlaying: Boolean,
    private val isLocalPlayer: Boolean,
    private val isBuffering: Boolean,
    private val currentPosition: Long,
    private val isFavorite: Boolean,
    private val duration: Long,
    private val uiMetadata: MusicMetadata
){

    suspend operator fun invoke(){
        // The flag is read once, so a change after this read does not affect this call.
        val metadata = presenter.acceptMetadata.get()

        FirebaseCrashlytics.getInstance().log("will call updateView()   (metadata=$metadata)  isPlaying=$isPlaying  isLocalPlayer=$isLocalPlayer")
        if (metadata) {
            // Buffering maps to CONNECTING and anything else to PLAYING; isPlaying and
            // isLocalPlayer are only logged, never passed to the view.
            presenter.view.updateView(
                if (isBuffering) PlayerState.CONNECTING else PlayerState.PLAYING,
                currentPosition,
                presenter.queueManager.hasPrevious,
                presenter.queueManager.hasNext,
                presenter.currentPlayable,
                isFavorite,
                duration,
                uiMetadata,
                ErrorState.NONE,
                presenter.hasFocus
            )
        }
    }
}
