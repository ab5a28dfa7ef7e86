/*
 * Pauses the native player and pushes a PAUSED state to the view with the playable, favorite flag,
 * queue navigation, position and duration.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.garlano.mytuner.dataprovider.db.objects.Playable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.notifyPaused(
    presenter: MediaService2Presenter,
    playable: Playable?,
    isFavorite: Boolean
) = with(presenter) {
    // Position and duration are captured before pause() is called, and these captured values are
    // what the view receives.
    val offset = nativePlayer.currentPosition
    val duration = nativePlayer.duration
    nativePlayer.pause()

    // Only the view update moves to VIEW_DISPATCHER; shouldKeepForeground is false here, unlike
    // the CONNECTING update, which sets it true.
    launch(VIEW_DISPATCHER) {
        view.updateView(
                PlayerState.PAUSED, offset, queueManager.hasPrevious, queueManager.hasNext,
                playable, isFavorite, duration, null,
                ErrorState.NONE, shouldKeepForeground = false
        )
    }
}
