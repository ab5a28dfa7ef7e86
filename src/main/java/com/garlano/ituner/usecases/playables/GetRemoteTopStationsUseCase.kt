/*
 * Returns up to maxItems top playables. It first reads the home tab of type
 * REGIONAL_APP_COUNTRY_TOP, resolving its radio ids through one repository lookup and rebuilding
 * podcasts from tab data in tab order. If that yields nothing, it falls back to the repository's
 * top stations with duplicates removed. Cancellation is checked between these steps.
 */
package com.garlano.ituner.usecases.playables

import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.hometabs.HomeTabPlayableInfo
import com.garlano.ituner.repositories.hometabs.HomeTabsRepository
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import timber.log.Timber

class GetRemoteTopStationsUseCase(
    private val homeTabsRepository: HomeTabsRepository,
    private val contentRepository: CountryContentRepository
) {

    suspend operator fun invoke(maxItems: Int): List<UserSelectable> = coroutineScope {
        loadPopularRadios(maxItems)
    }

    private suspend fun loadPopularRadios(maxItems: Int): List<UserSelectable> = coroutineScope {
        val tabStationsLoaded = loadCustomPlayables("REGIONAL_APP_COUNTRY_TOP", maxItems)
        ensureActive()
        // The fallback runs when the tab is missing, has no entries, or holds only radios the
        // lookup does not return, since all three cases give an empty list.
        if (tabStationsLoaded.isEmpty()) {
            // distinct() runs after the repository has applied the limit, so duplicates leave this
            // list shorter than maxItems.
            loadPopularRadiosFromMytuner(maxItems)
        } else {
            tabStationsLoaded
        }
    }

    /**
     * From Mytuner, return the top stations without duplicates
     */
    private fun loadPopularRadiosFromMytuner(maxItems: Int): List<UserSelectable> =
        contentRepository.getTopStations(maxItems).distinct()

    /**
     * Find the tab with the given type & return up to [maxItems] of its items
     */
    private suspend fun loadCustomPlayables(tabType: String, maxItems:Int) : List<UserSelectable> = coroutineScope {
        val tabWithType = homeTabsRepository.getTabWithType(tabType)

        if (tabWithType == null) {
            Timber.d("Tab not found: $tabType")
            return@coroutineScope emptyList<UserSelectable>()
        }

        // Truncation happens before resolution, so unresolved radios shrink the result below
        // maxItems instead of being replaced by later entries.
        val maxItemsList = tabWithType.items.take(maxItems)
        if (maxItemsList.isEmpty()) return@coroutineScope emptyList<UserSelectable>()

        val radioDataIds = maxItemsList
            .filterIsInstance<HomeTabPlayableInfo.RadioData>()
            .map { it.radioId }
        ensureActive()
        val radioObjects = contentRepository.getStationsWithIds(radioDataIds)


        val result: MutableList<UserSelectable> = mutableListOf()
        maxItemsList.forEach {
            when (it) {
                is HomeTabPlayableInfo.RadioData -> {
                    // Radios missing from the lookup map are skipped.
                    radioObjects[it.radioId]?.let { radio -> result.add(radio) }
                }
                is HomeTabPlayableInfo.PodcastData -> {
                    result.add(
                        Podcast(
                            it.podcast.id,
                            it.podcast.name,
                            null,
                            it.podcast.artistName,
                            it.podcast.artworkUrl
                        )
                    )
                }
            }
            // Cancellation is checked whenever the result size is a multiple of 50, including 0
            // while nothing has been added.
            if (result.count() % 50 == 0) ensureActive()
        }

        ensureActive()
        return@coroutineScope result
    }
}
