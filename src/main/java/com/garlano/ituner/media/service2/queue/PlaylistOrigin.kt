/*
 * Names where a playback queue came from: fixed station lists as singletons, or a region's
 * stations or a podcast identified by id.
 */
package com.garlano.ituner.media.service2.queue

sealed class PlaylistOrigin {

    object None: PlaylistOrigin()

    object TopStations: PlaylistOrigin()
    object NearMeStations: PlaylistOrigin()
    object FavoriteStations: PlaylistOrigin()
    object RecentStations: PlaylistOrigin()

    data class RegionStations(val regionId: Long): PlaylistOrigin()

    data class Podcast(val podcastId: Long): PlaylistOrigin()
}
