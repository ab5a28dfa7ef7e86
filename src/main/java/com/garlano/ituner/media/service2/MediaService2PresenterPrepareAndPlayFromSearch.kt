/*
 * Plays a station for a search query: a blank query picks a random station from
 * getTopStations(100), any other query uses the local search match.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId

internal fun playSearchResult(query: String, presenter: MediaService2Presenter) {
    val localStation = if (query.isBlank()) {
        presenter.appContentRepository.getTopStations(100).randomOrNull()
    } else {
        presenter.appContentRepository.searchLocalStation(query)
    } ?: return

    // The non-null assertion throws if fromMediaId cannot map the station's mediaID.
    val mediaId = MediaServiceMediaId.fromMediaId(localStation.mediaID)!!
    presenter.prepareAndPlay(mediaId, null, null)
}
