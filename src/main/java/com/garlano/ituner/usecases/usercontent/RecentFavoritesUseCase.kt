/*
 * Sends favorite and recent queries and updates through one conversion step, so the repository
 * receives a radio or podcast instead of an episode. Each public method converts first. When
 * conversion gives null, it returns false or does nothing without touching the repository. Only
 * favorite additions reach analytics.
 */
package com.garlano.ituner.usecases.usercontent

import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

/**
 * Reads and updates the favorite and recent state of user selectables.
 * Podcast episodes are handled through their podcast.
 */
class RecentFavoritesUseCase(
    private val userContentRepository: UserContentRepository,
    private val podcastsRepository: PodcastsRepository,
    private val analyticsManager: AnalyticsManager2
) {
    fun isFavorite(userSelectable: UserSelectable): Boolean {
        val topLevelUserSelectable = convertToTopLevelUserSelectable(userSelectable) ?: return false
        return userContentRepository.isFavorite(topLevelUserSelectable)
    }

    /**
     * Returns the state after toggling, so true means it just became a favorite, which is the only
     * case logged to analytics.
     */
    fun toggleFavoriteSync(userSelectable: UserSelectable): Boolean {
        val topLevelUserSelectable = convertToTopLevelUserSelectable(userSelectable) ?: return false
        return userContentRepository.toggleFavorite(topLevelUserSelectable).also { isNowFavorite ->
            if (isNowFavorite) analyticsManager.addedToFavorites()
        }
    }

    /**
     * Unlike the toggle, this logs the analytics event whenever isFavorite is true, whatever the
     * previous state.
     */
    fun setIsFavorite(userSelectable: UserSelectable, isFavorite: Boolean) {
        val topLevelUserSelectable = convertToTopLevelUserSelectable(userSelectable) ?: return
        userContentRepository.setIsFavorite(topLevelUserSelectable, isFavorite)
        if (isFavorite) analyticsManager.addedToFavorites()
    }

    /**
     * Uses the same conversion as isFavorite, so an episode counts as recent when its podcast
     * does.
     */
    fun isRecent(userSelectable: UserSelectable): Boolean {
        val topLevelUserSelectable = convertToTopLevelUserSelectable(userSelectable) ?: return false
        return userContentRepository.isRecent(topLevelUserSelectable)
    }

    /**
     * An episode records its podcast as recent, not the episode itself.
     */
    fun createRecent(userSelectable: UserSelectable) {
        val topLevelUserSelectable = convertToTopLevelUserSelectable(userSelectable) ?: return
        userContentRepository.createRecent(topLevelUserSelectable)
    }

    // Radios and podcasts are kept as they are, episodes map to their local podcast, anything else to null
    private fun convertToTopLevelUserSelectable(selectable: UserSelectable): UserSelectable? {
        // Every episode of one podcast therefore shares that podcast's favorite and recent flags.
        return when (selectable) {
            is Radio,
            is Podcast -> selectable
            is PodcastEpisode -> podcastsRepository.getLocalPodcast(selectable.podcastId)
            else -> null
        }
    }
}
