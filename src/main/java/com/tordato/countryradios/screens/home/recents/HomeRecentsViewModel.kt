/*
 * Loads the user's recent items into an observable request state as soon as the view model is
 * created, and lets the screen reload them or toggle a favorite. The load moves the state from
 * Loading to either Success with a deduplicated list or Failed with the thrown error. The
 * repositories and the favorites use case are created lazily and share one user-content
 * repository.
 */
package com.tordato.countryradios.screens.home.recents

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
import kotlinx.coroutines.launch

class HomeRecentsViewModel : ViewModel() {

    private val analyticsManager: AnalyticsManager2 by lazy { CountryRadiosApplication.instance.analyticsManager }
    private val userContent: UserContentRepository by lazy { UserContentRepository() }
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

    private val mutableItems = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    val items: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableItems.readOnly()

    init {
        // Loading starts at construction, so observers receive a state without anyone calling
        // loadItems.
        loadItems()
    }

    /**
     * viewModelScope runs on the main thread, so the state is set directly through value instead
     * of being posted.
     */
    fun loadItems() = viewModelScope.launch {
        mutableItems.value = AppAsyncRequest.Loading
        runCatching {
            val list = contentRepository.getRecents()
                    .map { it.selectable }
                    .distinct()
            mutableItems.value = AppAsyncRequest.Success(list)
        }.onFailure {
            mutableItems.value = AppAsyncRequest.Failed(it)
        }
    }

    fun toggleFavorite(item: UserSelectable) = viewModelScope.launch {
        // The favorites goal event is sent only when the toggle call returns true.
        if (favoritesUseCase.toggleFavoriteSync(item))
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
    }
}
