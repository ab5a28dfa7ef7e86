/*
 * Drives the near-me screen by exposing one observable UI state. The state starts as Loading, and
 * loadItems then moves it to a permission request, a location failure, a station list or an error.
 * The repositories and the favorites use case are built lazily on first use and share one
 * user-content repository. toggleFavorite runs apart from the load path.
 */
package com.tordato.countryradios.screens.home.nearme

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.CountryRadiosApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NearMeViewModel : ViewModel() {

    private val analyticsManager: AnalyticsManager2 by lazy { CountryRadiosApplication.instance.analyticsManager }
    /**
     * This single instance is passed to both contentRepository and favoritesUseCase, so both work
     * on the same user content.
     */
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

    private val mutableUiState = MutableLiveData<NearMeUiState>()
    /**
     * Read-only view for observers; only this class posts new states.
     */
    val uiState: LiveData<NearMeUiState> = mutableUiState.readOnly()

    init {
        // Observers see Loading from construction until loadItems posts something else.
        mutableUiState.postValue(NearMeUiState.Loading)
    }

    /**
     * Runs on the IO dispatcher, so every state change uses postValue instead of setting the value
     * directly. The permission flag only chooses which state to post and is carried into Success
     * and FailedUnknown.
     */
    fun loadItems(hasPermission: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        val lastLocationIp = MytunerLocationManager.lastLocationIp
        val lastLocationGps = MytunerLocationManager.lastLocationGps

        // With neither a cached IP nor a GPS location, no stations are fetched. Without permission
        // the screen asks for it; with permission it reports a failed location. If either location
        // exists, the fetch goes ahead.
        if (lastLocationIp == null && lastLocationGps == null) {
            if (!hasPermission)
                mutableUiState.postValue(NearMeUiState.RequestPermissionFirstTime)
            else
                mutableUiState.postValue(NearMeUiState.FailedLocation)
            return@launch
        }
        runCatching {
            mutableUiState.postValue(NearMeUiState.Loading)
            val items = withContext(Dispatchers.IO) {
                contentRepository.getNearMeStations()
            }
            mutableUiState.postValue(NearMeUiState.Success(hasPermission, items))
        }.also {
            // Only a thrown error reaches this point, because success was already posted inside
            // the block.
            it.exceptionOrNull()?.let { error ->
                mutableUiState.postValue(NearMeUiState.FailedUnknown(hasPermission, error))
            }
        }
    }

    fun toggleFavorite(item: Radio) = viewModelScope.launch {
        // The goal event fires only when the toggle call returns true.
        if (favoritesUseCase.toggleFavoriteSync(item))
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always returns a new NearMeViewModel, hence the unchecked
            // cast.
            return NearMeViewModel() as T
        }
    }
}
