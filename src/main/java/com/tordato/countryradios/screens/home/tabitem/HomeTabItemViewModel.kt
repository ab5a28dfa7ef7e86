/*
 * Loads the playable items for one home tab and exposes them as an observable request state of
 * loading, success or failure. Creating the view model starts a load at once. loadItems sets
 * Loading, fetches on the IO dispatcher, and publishes the result filtered to UserSelectable. For
 * two tab types, an empty result from the tab's own list falls back to top stations; other types
 * use the tab's list alone.
 */
package com.tordato.countryradios.screens.home.tabitem

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.hometabs.HomeTabPlayableInfo
import com.garlano.ituner.repositories.hometabs.HomeTabsRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class HomeTabItemViewModel(
    val tabType: String,
    val homeTabsRepository: HomeTabsRepository,
    val contentRepository: AppContentRepository,
    val favoritesUseCase: RecentFavoritesUseCase
) : ViewModel() {
    private val mutableItems = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()

    /**
     * Runs after mutableItems is initialized, so the launched coroutine can already write to it.
     */
    init {
        loadItems()
    }

    val items = mutableItems.readOnly()

    /**
     * Sets Loading without starting a fetch, so the state stays Loading until loadItems is called
     * again.
     */
    fun onCountryChanged() {
        mutableItems.value = AppAsyncRequest.Loading
    }

    /**
     * Returns the Job so callers can cancel or join the load. Any exception thrown by the fetch is
     * published as Failed instead of propagating.
     */
    fun loadItems(): Job = viewModelScope.launch {
        mutableItems.value = AppAsyncRequest.Loading
        try {
            val items = loadItemsInternal(tabType)
            // Entries that are not UserSelectable are dropped without notice.
            mutableItems.value = AppAsyncRequest.Success(items.filterIsInstance<UserSelectable>())
        } catch (t : Throwable) {
            mutableItems.value = AppAsyncRequest.Failed(t)
        }
    }

    fun toggleFavorite(item: UserSelectable): Job = viewModelScope.launch {
        // The analytics event fires only when toggleFavoriteSync returns true.
        if(favoritesUseCase.toggleFavoriteSync(item)) {
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        }
    }

    suspend fun loadItemsInternal(tabType: String): List<Any> = withContext(Dispatchers.IO) {
        // Tab types are matched by exact string equality.
        if (tabType == "COUNTRY_TOP" || tabType == "REGIONAL_APP_COUNTRY_TOP") {
            loadPopularRadios()
        } else {
            loadCustomPlayables()
        }
    }

    /**
     * For example, if the tab lists five radio ids and none of them resolve, the custom list is
     * empty and the top stations are shown instead.
     */
    suspend fun loadPopularRadios(): List<Any> = coroutineScope {
        val tabItems = loadCustomPlayables() ///If there is a custom ordering of the home items, show them
        ensureActive()

        //Otherwise show the most popular stations
        tabItems.ifEmpty { loadPopularRadiosFromMytuner() }
    }

    /**
     * distinct removes repeated stations and keeps the first occurrence of each. This is not a
     * suspend function, so it runs on the calling thread, which is IO when reached from
     * loadItemsInternal.
     */
    fun loadPopularRadiosFromMytuner() = contentRepository
        .getTopStations(1000).distinct()

    suspend fun loadCustomPlayables(): List<Any> = coroutineScope {
        val tab = homeTabsRepository.getTabWithType(tabType)
        if(tab == null) {
            Timber.d("Tab not found: $tabType")
            return@coroutineScope emptyList()
        }

        // Only the first 1000 tab entries are considered.
        val items = tab.items.take(1000)
        if(items.isEmpty()) {
            return@coroutineScope emptyList()
        }

        //We load the radio stations
        val radioInfo = items.filterIsInstance<HomeTabPlayableInfo.RadioData>()
        val radioIds = radioInfo.map { it.radioId }
        ensureActive()
        // The returned stations are indexed by radio id. Ids with no matching station are skipped
        // in the loop below, so the output can be shorter than the tab list.
        val stations = contentRepository.getStationsWithIds(radioIds)

        val playables = ArrayList<Any>()
        // Output keeps the tab's order, with radios and podcasts interleaved as listed.
        for (info in items) {
            if (info is HomeTabPlayableInfo.RadioData) {
                val radio = stations[info.radioId]
                if (radio != null) {
                    playables.add(radio)
                }
            } else if (info is HomeTabPlayableInfo.PodcastData) {
                playables.add(
                    Podcast(
                        info.podcast.id,
                        info.podcast.name,
                        null,
                        info.podcast.artistName,
                        info.podcast.artworkUrl
                    )
                )
            }
            // Periodically check for cancellation while building the list
            if (playables.size % 50 == 0) ensureActive()
        }
        ensureActive()
        playables
    }

    /**
     * Ignores modelClass and always builds a HomeTabItemViewModel, which is why the cast is
     * unchecked.
     */
    class Factory(
        private val tabType: String,
        private val homeTabsRepository: HomeTabsRepository,
        private val contentRepository: AppContentRepository,
        private val favoritesUseCase: RecentFavoritesUseCase
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return HomeTabItemViewModel(
                tabType,
                homeTabsRepository,
                contentRepository,
                favoritesUseCase
            ) as T
        }
    }
}
