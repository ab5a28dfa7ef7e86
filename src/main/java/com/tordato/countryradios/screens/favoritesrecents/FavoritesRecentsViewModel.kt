/*
 * Loads the user's favorites, recents and a recommended list on IO coroutines and exposes each as
 * read-only LiveData holding an AppAsyncRequest state of Loading, Success or Failed. Each load
 * cancels its previous job before posting Loading, so only the newest request for a list publishes
 * its outcome. Player state and generic UI events are passed from callers straight through to
 * observers. toggleFavorite runs the use case's blocking toggle off the main thread, and all
 * dependencies are built lazily from the application singleton on first use.
 */
package com.tordato.countryradios.screens.favoritesrecents

import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.repositories.CountryContentRepository
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.playables.GetRecommendedItemsUseCase
import com.garlano.ituner.usecases.playables.GetRemoteTopStationsUseCase
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.UiPlayerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FavoritesRecentsViewModel : ViewModel() {

    /**
     * Shared by the favorites and recents loads and handed to the toggle use case, so reads and
     * toggles go through one repository instance.
     */
    private val repository by lazy { UserContentRepository() }
    private val getRecommendedItems by lazy {
        GetRecommendedItemsUseCase(MyApplication.getInstance().homeTabsRepository, CountryContentRepository(GetLastLocationAny))
    }
    private val getRemoteTopStations by lazy {
        GetRemoteTopStationsUseCase(MyApplication.getInstance().homeTabsRepository, CountryContentRepository(GetLastLocationAny))
    }
    private val useCase by lazy {
        RecentFavoritesUseCase(
            repository,
            PodcastsRepository,
            MyApplication.getInstance().analyticsManager
        )
    }

    private val mutableFavorites = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    private val mutableRecents = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    private val mutableRecommended = MutableLiveData<AppAsyncRequest<List<UserSelectable>>>()
    private val mutablePlayerState = MutableLiveData<UiPlayerState>()
    private val mutableGenericEvent = MutableLiveData<UiGenericEvent>()

    val favorites: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableFavorites.readOnly()
    val recents: LiveData<AppAsyncRequest<List<UserSelectable>>> = mutableRecents.readOnly()
    val recommended: LiveData<AppAsyncRequest<List<UserSelectable>>> =
        mutableRecommended.readOnly()
    val playerState: LiveData<UiPlayerState> = mutablePlayerState.readOnly()
    val genericEvent: LiveData<UiGenericEvent> = mutableGenericEvent.readOnly()

    /**
     * Handles of the in-flight loads; each reload cancels the stored job before replacing it, so
     * repeated calls leave at most one running load per list.
     */
    private var favoritesJob: Job? = null
    private var recentsJob: Job? = null
    private var recommendedJob: Job? = null

    /**
     * Starts all three loads without waiting on any; each list posts its own Loading and then its
     * own result independently.
     */
    fun reloadAllData() {
        reloadFavorites()
        reloadRecents()
        loadRecommended()
    }

    fun reloadFavorites() {
        favoritesJob?.cancel()
        // postValue lets this be called from any thread, and posting Loading before launching
        // makes observers drop stale data before the new result arrives.
        mutableFavorites.postValue(AppAsyncRequest.Loading)

        favoritesJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Entries are unwrapped to their selectable and duplicates are dropped, so two
                // favorite rows pointing to the same station give one item, kept at its first
                // position.
                val list = repository.getFavorites()
                    .map { it.selectable }
                    .distinct()

                // A cancelled job can still finish its repository call, so this check stops a
                // superseded load from overwriting the newer load's Loading or result.
                if (isActive) {
                    mutableFavorites.postValue(AppAsyncRequest.Success(list))
                }
            } catch (error: Exception) {
                // Cancellation can arrive here as an exception, and this check keeps a cancelled
                // load from reporting it as Failed.
                if (isActive) {
                    mutableFavorites.postValue(AppAsyncRequest.Failed(error))
                }
            }
        }
    }

    fun reloadRecents() {
        recentsJob?.cancel()
        mutableRecents.postValue(AppAsyncRequest.Loading)

        recentsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val list = repository.getRecents()
                    .map { it.selectable }
                    .distinct()

                if (isActive) {
                    mutableRecents.postValue(AppAsyncRequest.Success(list))
                }
            } catch (error: Exception) {
                if (isActive) {
                    mutableRecents.postValue(AppAsyncRequest.Failed(error))
                }
            }
        }
    }

    fun loadRecommended() {
        recommendedJob?.cancel()
        mutableRecommended.postValue(AppAsyncRequest.Loading)

        recommendedJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val limit = 25
                var list: List<UserSelectable> = getRecommendedItems(limit) ?: emptyList()
                // Throws CancellationException once superseded, which the catch block below
                // rethrows through its own ensureActive instead of posting Failed.
                ensureActive()

                // Fall back to the top stations when there are no recommendations
                if (list.isEmpty()) {
                    // Uses the same limit of 25, so the list holds at most 25 items whichever
                    // source fills it.
                    list = getRemoteTopStations(limit)
                    ensureActive()
                }

                mutableRecommended.postValue(AppAsyncRequest.Success(list))
            } catch (error: Exception) {
                // Rethrows for a cancelled job, so only real errors reach observers as Failed.
                ensureActive()
                mutableRecommended.postValue(AppAsyncRequest.Failed(error))
            }
        }
    }

    /**
     * Both values are wrapped into one state so observers always receive them together.
     */
    fun playerStateChanged(isPlaying: Boolean, currentlyPlaying: MediaServiceMediaId?) {
        mutablePlayerState.postValue(UiPlayerState(isPlaying, currentlyPlaying))
    }

    fun userSelectableChanged() {
        mutableGenericEvent.postValue(UiGenericEvent.UserSelectableChanged)
    }

    fun listPresentationTypeChanged() {
        mutableGenericEvent.postValue(UiGenericEvent.ListPresentationTypeChanged)
    }

    /**
     * The checks before and after the blocking call make a caller that was cancelled meanwhile get
     * a CancellationException instead of the result, even though the toggle may already have been
     * applied.
     */
    suspend fun toggleFavorite(userSelectable: UserSelectable): Boolean = withContext(Dispatchers.IO) {
        ensureActive()
        val result = useCase.toggleFavoriteSync(userSelectable)
        ensureActive()
        result
    }
}
