/*
 * Builds a list of playables from the first home tab whose type starts with RADIO_LIST_, taking at
 * most maxItems of its entries. Radio ids are resolved in a single repository lookup, podcasts are
 * rebuilt from the tab's own data, and tab order is kept. Returns null when no such tab exists.
 */
package com.garlano.ituner.usecases.playables

import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.hometabs.HomeTabInfo
import com.garlano.ituner.repositories.hometabs.HomeTabPlayableInfo
import com.garlano.ituner.repositories.hometabs.HomeTabsRepository
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

class GetRecommendedItemsUseCase(
    private val homeTabsRepository: HomeTabsRepository,
    private val contentRepository: CountryContentRepository
) {

    companion object {
        const val DEFAULT_MAX_ITEMS = 25
    }

    suspend operator fun invoke(maxItems: Int = DEFAULT_MAX_ITEMS): List<UserSelectable>? = coroutineScope {
        val discoverTab = homeTabsRepository.getTabWithPredicate { it.type.startsWith("RADIO_LIST_") }
        ensureActive()
        // A missing tab yields null, while a tab with no entries yields an empty list, so callers
        // can tell the two apart.
        discoverTab?.let { getItems(it, maxItems) }
    }

    private suspend fun getItems(tab: HomeTabInfo, maxItems: Int): List<UserSelectable> = coroutineScope {
        // maxItems caps tab entries, not results: 25 entries with 3 radios the repository does not
        // return give 22 items.
        val playables = tab.items.take(maxItems)
        if (playables.isEmpty()) return@coroutineScope emptyList()

        val radioDataIds = playables
            .filterIsInstance<HomeTabPlayableInfo.RadioData>()
            .map { it.radioId }
        ensureActive()
        val radioObjects = contentRepository.getStationsWithIds(radioDataIds)


        return@coroutineScope mutableListOf<UserSelectable>().also { userSelectableList ->
            playables.forEach {
                when (it) {
                    is HomeTabPlayableInfo.RadioData -> {
                        // Radios absent from the lookup map are dropped silently.
                        radioObjects[it.radioId]?.let { radio -> userSelectableList.add(radio) }
                    }
                    is HomeTabPlayableInfo.PodcastData -> {
                        userSelectableList.add(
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
                // Checks for cancellation each time the list size is a multiple of 50, which
                // includes 0 while nothing has been added yet.
                if (userSelectableList.count() % 50 == 0) ensureActive()
            }
            ensureActive()
        }
    }
}
