/*
 * Closes out the current item before a switch; only a playing item gets end reports and metadata
 * unsubscription, while volume state is always reset.
 */
package com.garlano.ituner.media.service2

internal fun currentPlayableWillChangeReport(presenter: MediaService2Presenter, playerWasPlaying: Boolean) = with(presenter) {
    if (playerWasPlaying) {
        radioStatisticsRepository.reportPlayableEndWithSuccess()
        sendAppSongEvent(lastReceivedMetadata, true)
        unsubscribeMetadataEvents()
    }
    resetVolumeState()
}
