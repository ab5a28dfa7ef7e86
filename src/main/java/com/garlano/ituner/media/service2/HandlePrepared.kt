/*
 * Records the playable as recent, as last heard and as a play success only while it is playing,
 * but reports the prepared event either way.
 */
package com.garlano.ituner.media.service2

import com.garlano.mytuner.dataprovider.db.objects.Playable

internal fun MediaService2Presenter.handlePrepared(isPlaying: Boolean, playable: Playable) {
    if (isPlaying) {
        recentFavorites.createRecent(playable)
        appUsageTrackerModule.setLastHeardStation(playable)
        onPlaySuccess(playable)
    }
    radioStatisticsRepository.reportWrapperPrepared()
}
