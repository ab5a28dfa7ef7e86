/*
 * Caches podcasts and per-podcast episode lists in memory, filled from the API and shared across
 * the process. The podcast list is replaced as a whole under the object's lock, and readers
 * snapshot it under that lock before iterating. The episode map is touched only under the same
 * lock.
 */
package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode

object PodcastsRepository {

    private var podcasts: List<Podcast> = emptyList()
    private val episodes = HashMap<Long, List<PodcastEpisode>>(4)

    fun getPodcasts(countryCode: String): List<Podcast>? {
        val apiPodcasts = API.getPodcasts(countryCode)
        val apiPodcasts2 = apiPodcasts?.map {
            Podcast(it.id, it.name, null, it.artistName, it.artworkUrl)
        }

        // The API call runs outside the lock. On failure (null) the previous list is returned, or
        // null if nothing is cached; an empty API result yields an empty list.
        synchronized(this) {
            if (apiPodcasts2 != null) {
                podcasts = apiPodcasts2.toList()
            }

            return if (podcasts.isNotEmpty() || apiPodcasts != null) {
                podcasts
            } else {
                null
            }
        }
    }

    fun getPodcastInfo(podcastId: Long): Podcast? {
        // Not cached; a missing description becomes an empty string.
        val apiPodcast = API.getPodcastInfo(podcastId) ?: return null

        val description = apiPodcast.description ?: ""
        return Podcast(
            apiPodcast.id,
            apiPodcast.name,
            description,
            apiPodcast.artistName,
            apiPodcast.artworkUrl
        )
    }

    fun getLocalPodcast(podcastId: Long): Podcast? {
        return findPodcastWithId(podcastId)
    }

    /**
     * The lock is held through the API request, so other locked reads wait until it returns.
     */
    @Synchronized
    fun getEpisodesForPodcast(
        podcastId: Long,
        forceRefresh: Boolean
    ): List<PodcastEpisode>? {
        // Without forceRefresh a cached entry is returned as is, even an empty one.
        if (!forceRefresh && episodes.containsKey(podcastId)) {
            return episodes[podcastId]
        }

        val podcast: Podcast? = findPodcastWithId(podcastId)
        val podcastArtwork = podcast?.artworkUrl ?: ""

        // On API failure the cache stays untouched and null is returned.
        val apiEpisodes = API.getPodcastEpisodes(podcastId) ?: return null

        val episodes = ArrayList<PodcastEpisode>(apiEpisodes.size)
        for (apiEpisode in apiEpisodes) {
            episodes.add(PodcastEpisode(apiEpisode, podcastId, podcastArtwork))
        }

        this.episodes[podcastId] = episodes
        return episodes
    }

    fun getLocalEpisode(episodeId: Long, podcastId: Long): PodcastEpisode? {
        val episodes = synchronized(this) {
            this.episodes[podcastId]
        } ?: return null

        for (episode in episodes) {
            if (episode.objectId == episodeId) {
                return episode
            }
        }

        return null
    }

    /**
     * Also called from getEpisodesForPodcast with the lock held; JVM monitors are reentrant, so
     * the nested synchronized blocks here do not block.
     */
    private fun findPodcastWithId(podcastId: Long): Podcast? {
        val podcasts = synchronized(this) {
            podcasts
        }

        for (podcast in podcasts) {
            if (podcast.id == podcastId) {
                return podcast
            }
        }

        // Falls back to the database, then the API; the result is appended to a copy of the
        // snapshot so later lookups find it in memory.
        val podcast =
            Podcast.get(MyApplication.getInstance().daoSession, podcastId) ?: run {
                val apiPodcast = API.getPodcastInfo(podcastId) ?: return null

                Podcast(
                    apiPodcast.id,
                    apiPodcast.name,
                    apiPodcast.description,
                    apiPodcast.artistName,
                    apiPodcast.artworkUrl
                )
            }

        val podcasts2 = podcasts.toMutableList()
        podcasts2.add(podcast)

        synchronized(this) {
            this.podcasts = podcasts2.toList()
        }

        return podcast
    }
}
