/*
 * Loads the region list and the stations for the selected region, and publishes each as a LiveData
 * of Loading, Success or Failed states. Construction calls reloadRegions, which publishes the
 * regions and then starts reloadStations. A region change only reloads stations. Repository reads
 * run on the IO dispatcher, while state values are set back in the viewModelScope coroutine.
 */
package com.tordato.countryradios.screens.stations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.model.RegionData
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StationsViewModel(
    private var regionId: Long,
    private val repository: CountryContentRepository,
    private val favoritesUseCase: RecentFavoritesUseCase
): ViewModel() {

    /**
     * Success carries the RegionsUiData built by loadRegions.
     */
    private val mutableRegions = MutableLiveData<AppAsyncRequest<RegionsUiData>>()
    val regions: LiveData<AppAsyncRequest<RegionsUiData>> = mutableRegions.readOnly()

    private val mutableStations = MutableLiveData<AppAsyncRequest<List<Radio>>>()
    val stations: LiveData<AppAsyncRequest<List<Radio>>> = mutableStations.readOnly()

    private var regionsJob: Job? = null
    private var stationsJob: Job? = null

    init {
        reloadRegions()
    }

    /**
     * Async tasks
     */
    fun reloadRegions()= viewModelScope.launch {
        // A station load started for the previous region list is stopped before the regions are
        // fetched again.
        regionsJob?.cancel("Will reload regions")
        stationsJob?.cancel("Will reload regions")

        mutableRegions.value = AppAsyncRequest.Loading
        try {
            val data = loadRegions(regionId)
            mutableRegions.value = AppAsyncRequest.Success(data)

            // Stations load only after regions succeed, so a failed region load leaves the station
            // state as it was.
            reloadStations()
        } catch (exception: Throwable) {
            mutableRegions.value = AppAsyncRequest.Failed(exception)
        }
    }

    fun reloadStations() = viewModelScope.launch {
        stationsJob?.cancel("Will reload stations")
        // The child job is stored so that the next reload or region change can cancel it before
        // publishing its own result.
        stationsJob = launch {
            mutableStations.value = AppAsyncRequest.Loading

            // Keeps the Loading state visible for at least 300 ms before the repository query
            // starts.
            delay(300)// loading
            try {
                val data = withContext(Dispatchers.IO) {
                    // When the repository has no per-region breakdown, regionId is ignored and the
                    // top stations are shown instead.
                    if (repository.hasStationsByRegions()) {
                        repository.getStationsFromRegion(regionId, -1)
                    } else { // use top stations as default
                        repository.getTopStations(-1)
                    }
                }
                mutableStations.value = AppAsyncRequest.Success(data)

            } catch (exception: Throwable) {
                mutableStations.value = AppAsyncRequest.Failed(exception)
            }
        }
    }

    /**
     * Interactions
     */
    fun userChangedRegion(regionId: Long) {
        // The field is set before reloading because the station job reads regionId when it runs.
        this.regionId = regionId
        reloadStations()
    }

    fun toggleFavorite(item: Radio) {
        // Runs synchronously on the caller's thread, and the goal event is sent only when the use
        // case returns true.
        val result = favoritesUseCase.toggleFavoriteSync(item)
        if (result) {
            CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        }
    }
    /**
     * Internal methods
     */
    suspend fun loadRegions(regionId: Long) = withContext(Dispatchers.IO) {
        val regions = repository.getStationRegions()

        // The selected position is computed against the same list that is published.
        RegionsUiData(
            repository.hasStationsByRegions(),
            regions,
            getSelectedPosition(regionId, regions)
        )
    }

    companion object {
        /**
         * For region ids [5, 7, 9], selecting 7 gives 1, an unknown id such as 3 falls back to 0,
         * and an empty list gives -1.
         */
        fun getSelectedPosition(selectedRegionId: Long, regions: List<RegionData>): Int {
            val indexFound = regions.indexOfFirst { it.id == selectedRegionId }
            if (indexFound != -1) {
                return indexFound
            }

            return if (regions.isEmpty()) -1 else 0
        }
    }

    class Factory(
        private val regionId: Long,
        private val repository: CountryContentRepository,
        private val favoritesUseCase: RecentFavoritesUseCase
    ): ViewModelProvider.Factory {

        /**
         * Ignores modelClass and always builds a StationsViewModel from the stored arguments.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return StationsViewModel(regionId, repository, favoritesUseCase) as T
        }
    }
}
