/*
 * Reacts to a connection change by dropping metadata subscriptions on connect and, when asked,
 * resuming the current item on the native player dispatcher.
 */
package com.garlano.ituner.media.service2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.handleConnectionChanged(
    presenter: MediaService2Presenter,
    isConnected: Boolean,
    continuePlaying: Boolean
) = with(presenter) {
    // Set whenever any playable is current, whether or not it was actually playing.
    var lastPlayedItemWasPlaying = currentPlayable != null
    val isItemFavorite = isFavorite(currentPlayable)
    if (isConnected) {
        unsubscribeMetadataEvents()
    }

    if (lastPlayedItemWasPlaying && continuePlaying) {
        launch(NATIVE_PLAYER_DISPATCHER) {
            resumePlayAfterConnect(presenter, isItemFavorite)
        }
    }
}
