/*
 * Loads the user's favorites into a LiveData for the screen to observe, and toggles an item's
 * favorite state. Loading starts as soon as the view model is built. Each load posts Loading, then
 * fetches on the IO dispatcher. It maps each favorite to its selectable and removes repeats, then
 * posts Success or Failed. The repository and the favorites use case share one
 * UserContentRepository instance.
 */
package com.tordato.countryradios.screens.home.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFavoritesViewModel : ViewModel() {

    /**
     * Read from the application object on first use, not when the view model is built.
     */
    private val analyticsManager: AnalyticsManager2 by lazy {
        CountryRadiosApplication.instance.analyticsManager
    }
    private val userContent: UserContentRepository by lazy { UserContentRepository() }

    /**
     * Country content is resolved with GetLastLocationAny, and user content reuses the same
     * userContent instance that the use case gets.
     */
    private val contentRepository by lazy {
        AppContentRepository(
            CountryContentRepository(GetLastLocationAny),
            userContent
        )
    }
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(
            userContent,
            PodcastsRepository,
            analyticsManager
        )
    }

    /**
     * Only this class writes to it; observers see it through items.
     */
    private val mutableItems =
        MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()

    /**
     * The first load starts at construction. Observers of items receive Loading and then a result
     * without calling loadItems themselves.
     */
    init {
        loadItems()
    }

    val items: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableItems.readOnly()

    /**
     * Each call starts a new load and returns its Job, so a caller can wait for it or cancel it.
     */
    fun loadItems(): Job {
        return viewModelScope.launch {
            mutableItems.value = AppAsyncRequest.Loading
            try {
                // Runs the repository call off the main thread. For example, favorites whose
                // selectables are equal end up as a single entry.
                val favorites = withContext(Dispatchers.IO) {
                    contentRepository.getFavorites()
                        .map { it.selectable }
                        .distinct()
                }
                mutableItems.value = AppAsyncRequest.Success(favorites)
            } catch (exception: Throwable) {
                mutableItems.value = AppAsyncRequest.Failed(exception)
            }
        }
    }

    fun toggleFavorite(item: UserSelectable): Job {
        return viewModelScope.launch {
            // The goal event is sent only when toggleFavoriteSync returns true; a false result
            // sends nothing.
            if (favoritesUseCase.toggleFavoriteSync(item)) {
                CountryRadiosApplication.instance
                    .facebookGoalEvents.addedRadioToFavorites()
            }
        }
    }
}
