/*
 * Handles the end of playback. With no current playable, the view is reset to IDLE with zero
 * position and duration. Otherwise the end is reported, then a Radio moves on to its next stream
 * and a PodcastEpisode advances the queue.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.state.ErrorState
import com.garlano.ituner.media.service2.state.PlayerState
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.handleCompletion(
    presenter: MediaService2Presenter,
) {
    if (presenter.currentPlayable == null) {
        launch(VIEW_DISPATCHER) {
            presenter.view.updateView(
                playerState = PlayerState.IDLE,
                position = 0L,
                hasPrevious = presenter.queueManager.hasPrevious,
                hasNext = presenter.queueManager.hasNext,
                playable = presenter.currentPlayable,
                isFavorite = false,
                duration = 0L,
                metadata = null,
                errorState = ErrorState.NONE,
                shouldKeepForeground = false
            )
        }
    } else {
        // Both reports run before the type check, so they happen for any playable, even one that
        // is neither Radio nor PodcastEpisode and so gets no further handling.
        presenter.radioStatisticsRepository.reportPlayableEndWithSuccess()

        presenter.gamesReportPlayEnded(false)

        val currentPlayable = presenter.currentPlayable

        when (currentPlayable) {
            is Radio -> {
                presenter.unsubscribeMetadataEvents()
                presenter.tryNextStream()
            }
            is PodcastEpisode -> {
                // A null from skipToNext means the queue has no next episode, so playback finishes
                // instead of preparing another item.
                val nextId = presenter.queueManager.skipToNext()
                if (nextId != null) {
                    presenter.prepareAndPlay(nextId, null, null)
                } else {
                    presenter.onPlaybackFinished()
                }
            }
        }
    }
}
