/*
 * A home tab item is either a full podcast from the API or only a radio id.
 */
package com.garlano.ituner.repositories.hometabs

import com.garlano.mytuner.dataprovider.api.APIResponse

sealed class HomeTabPlayableInfo {
    data class PodcastData(
        val podcast: APIResponse.APIPodcast,
    ) : HomeTabPlayableInfo()

    data class RadioData(
        val radioId: Long,
    ) : HomeTabPlayableInfo()
}
