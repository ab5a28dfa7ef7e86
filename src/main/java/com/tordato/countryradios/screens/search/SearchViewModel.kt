/*
 * Backs the search screen. search() cancels any earlier run and posts Loading. On the IO
 * dispatcher it fetches results, turns station ids into Radio objects and API podcasts into
 * Podcast objects in parallel, then posts Success or Failed to searchState. The searchUuid of each
 * published result is kept so that only the first list click afterwards sends search feedback.
 * Player state, generic events and UI actions are passed from callers to observers through
 * LiveData and LiveEvent.
 */
package com.tordato.countryradios.screens.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garlano.android.lifecycle.readOnly
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.search.SearchFeedbackType
import com.garlano.ituner.repositories.search.SearchRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.UiPlayerState
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.hadilq.liveevent.LiveEvent

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

class SearchViewModel(
    private val repository: SearchRepository,
    private val contentRepository: CountryContentRepository,
    private val favoritesUseCase: RecentFavoritesUseCase,
    private val gamesRepository: GamesRepository
) : ViewModel() {

    /**
     * Holds the running search so that a newer search() or onCleared() can cancel it.
     */
    private var searchJob: Job? = null
    private val mutableSearchState = MutableLiveData<AppAsyncRequest<SearchResultResolved>>()
    /**
     * Holds the uuid of the last published result until one click uses it up. reportSearchFeedback
     * clears it with getAndSet(null).
     */
    private val searchUuidToReport = AtomicReference<String?>(null)

    private val mutablePlayerState = MutableLiveData<UiPlayerState>()
    /**
     * LiveEvent streams carry one-shot signals, as opposed to the player and search state kept in
     * the MutableLiveData fields.
     */
    private val mutableGenericEvent = LiveEvent<UiGenericEvent>()
    private val mutableSearchUiActions = LiveEvent<SearchUiActions>()

    val searchState = mutableSearchState.readOnly()
    val playerState = mutablePlayerState.readOnly()
    val genericEvent = mutableGenericEvent.readOnly()
    val searchUiActions = mutableSearchUiActions.readOnly()

    override fun onCleared() {
        searchJob?.cancel()
        searchJob = null
    }

    /**
     * A Success with the same text that is at most 30 minutes old skips the request, even when
     * isReload is true. toMinutes truncates, so a result 30 min 59 s old counts as 30 and is
     * reused, while one 31 minutes old, a different query, or a Loading or Failed state triggers a
     * new search.
     */
    fun search(searchText: String, isReload: Boolean) {
        // Reduce search requests if we have recent results from the same query
        val searchData = (mutableSearchState.value as? AppAsyncRequest.Success)?.data
        if (searchData != null) {
            val elapsedTimeInMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - searchData.timestamp)
            if (searchData.query == searchText && elapsedTimeInMinutes <= 30) {
                Timber.d("Skip search request (results are already in memory)")
                return
            }
        }

        searchJob?.cancel()
        // Loading is posted before the coroutine starts, so observers leave any previous result
        // state right away.
        mutableSearchState.postValue(AppAsyncRequest.Loading)
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Save this search to Games API
                if (!isReload) {
                    // Only first-time searches are registered with the games repository. Reloads
                    // skip this step.
                    gamesRepository.registerSearch(searchText)
                }

                // Retrieve search results
                val deviceToken = Preferences.getDeviceToken()
                val searchResults = repository.search(searchText, deviceToken)
                if (searchResults == null) {
                    // A job cancelled by a newer search must not overwrite the state that the
                    // newer search posts.
                    if (isActive) {
                        mutableSearchState.postValue(
                            AppAsyncRequest.Failed(
                                RuntimeException("Search results for \"$searchText\" came back null")
                            )
                        )
                    }
                    return@launch
                }

                // Resolve stations and podcasts
                val stationsDeferred = async { getStations(searchResults.stations) }
                val podcastsDeferred = async { getPodcasts(searchResults.podcasts) }
                val stations = stationsDeferred.await()
                val podcasts = podcastsDeferred.await()

                if (isActive) {
                    // Publish resolved search results
                    val newValue = SearchResultResolved(searchText, System.currentTimeMillis(), searchResults.searchUuid, stations, podcasts)
                    // The uuid is stored before Success is posted, so a click on the new list
                    // finds a matching pending uuid.
                    searchUuidToReport.set(searchResults.searchUuid)
                    mutableSearchState.postValue(AppAsyncRequest.Success(newValue))
                }
            } catch (t: Exception) {
                if (isActive) {
                    mutableSearchState.postValue(AppAsyncRequest.Failed(t))
                }
            }
        }
    }

    fun playerStateChanged(isPlaying: Boolean, currentMediaId: MediaServiceMediaId?) {
        mutablePlayerState.postValue(UiPlayerState(isPlaying, currentMediaId))
    }

    fun userSelectableChanged() {
        mutableGenericEvent.postValue(UiGenericEvent.UserSelectableChanged)
    }

    fun listPresentationTypeChanged() {
        mutableGenericEvent.postValue(UiGenericEvent.ListPresentationTypeChanged)
    }

    /** For the given user selectable, update the favorites content and react accordingly. */
    fun toggleFavorite(item: UserSelectable) {
        // The goal event fires only when the use case reports that favorites actually changed.
        val favoritesChanged = favoritesUseCase.toggleFavoriteSync(item)
        if (favoritesChanged) {
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        }
    }

    fun userClickedListItem(resultsPosition: Int, item: UserSelectable) {
        // Feedback runs in GlobalScope, so clearing the ViewModel does not cancel it. Errors are
        // recorded to Crashlytics instead of being thrown. The selection action below is posted
        // without waiting for this.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                reportSearchFeedback(resultsPosition, item)
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }
        mutableSearchUiActions.postValue(SearchUiActions.SelectedListItem(item))
    }

    fun userClickedShowMoreResults(itemType: Int) {
        mutableSearchUiActions.postValue(SearchUiActions.ShowMoreResults(itemType))
    }

    private fun getStations(stationIds: List<Long>): List<Radio> {
        return contentRepository.getStationsWithIdsSorted(stationIds)
    }

    private fun getPodcasts(apiPodcasts: List<APIResponse.APIPodcast>): List<Podcast> {
        // The API podcast has no description here, so null is passed in that position.
        return apiPodcasts.map { Podcast(it.id, it.name, null, it.artistName, it.artworkUrl) }
    }

    /**
     * Selections other than Podcast or Radio return early, without reporting and without clearing
     * the pending uuid.
     */
    private fun reportSearchFeedback(resultsPosition: Int, selectable: UserSelectable) {
        val feedbackType = when (selectable) {
            is Podcast -> SearchFeedbackType.PODCAST
            is Radio -> SearchFeedbackType.RADIO
            else -> return
        }

        val selectedId = selectable.objectId
        val currentSearchUuid =
            (mutableSearchState.value as? AppAsyncRequest.Success)?.data?.searchUuid
        if (!currentSearchUuid.isNullOrBlank()) {
            // Only report the first click on the current active result
            if (searchUuidToReport.getAndSet(null) == currentSearchUuid) {
                // resultsPosition is zero-based and the report is one-based, so the first row (0)
                // is sent as 1.
                repository.searchFeedback(currentSearchUuid, resultsPosition + 1, feedbackType, selectedId)
            }
        }
    }

    /**
     * search() compares query and timestamp to decide whether these results can be reused.
     */
    data class SearchResultResolved(
        val query: String,
        val timestamp: Long,
        val searchUuid: String?,
        val stations: List<Radio>,
        val podcasts: List<Podcast>
    )
}
