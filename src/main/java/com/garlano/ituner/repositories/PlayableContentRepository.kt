/*
 * Turns a media-service id into a Playable and tells whether its content is a favorite, choosing
 * the lookup by the id's subtype.
 */
package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries

class PlayableContentRepository {

    fun getPlayable(mediaId: MediaServiceMediaId?): Playable? {
        // Radios come from the database, but episodes come only from PodcastsRepository's
        // in-memory cache, so an episode is null until its podcast's episodes have been fetched; a
        // null or other id gives null.
        return when (mediaId) {
            is MediaServiceMediaId.RadioId -> Radio.get(MyApplication.getInstance().daoSession, mediaId.radioId)
            is MediaServiceMediaId.PodcastEpisodeId -> PodcastsRepository.getLocalEpisode(mediaId.episodeId, mediaId.podcastId)
            else -> null
        }
    }

    fun isFavorite(mediaId: MediaServiceMediaId): Boolean {
        val daoSession = MyApplication.getInstance().daoSession
        return when (mediaId) {
            is MediaServiceMediaId.PodcastEpisodeId -> {
                val podcast = PodcastsRepository.getLocalPodcast(mediaId.podcastId)
                val isFavorite = UserSelectedEntityQueries.isFavorite(daoSession, podcast)
                isFavorite
            }
            is MediaServiceMediaId.RadioId -> {
                val radio = getPlayable(mediaId)
                val isFavorite = UserSelectedEntityQueries.isFavorite(daoSession, radio)
                isFavorite
            }
        }
    }
}
