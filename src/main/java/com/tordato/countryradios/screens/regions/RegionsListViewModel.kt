/*
 * Fetches the station regions from CountryContentRepository on the IO dispatcher and exposes the
 * outcome as LiveData that moves from Loading to Success or Failed. A load starts on construction
 * and can be restarted through loadRegions. Each restart cancels the previous job. The nested
 * Factory gives ViewModelProvider a way to build this view model with its repository.
 */
package com.tordato.countryradios.screens.regions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.model.RegionData
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RegionsListViewModel(
    private val repository: CountryContentRepository
) : ViewModel() {

    private var loadJob: Job? = null

    private val mutableRegionsList = MutableLiveData<AppAsyncRequest<List<RegionData>>>()

    /**
     * loadRegions only touches loadJob and mutableRegionsList, which are declared above; Kotlin
     * runs initializers in declaration order, so both exist when this runs.
     */
    init {
        loadRegions()
    }

    val regionsList: LiveData<AppAsyncRequest<List<RegionData>>> = mutableRegionsList.readOnly()

    override fun onCleared() {
        loadJob?.cancel()
        loadJob = null
    }

    /**
     * postValue is used because it may be called from any thread, including the IO coroutine
     * below.
     */
    fun loadRegions(){
        loadJob?.cancel()
        mutableRegionsList.postValue(AppAsyncRequest.Loading)
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val list = repository.getStationRegions()

                if (isActive) {
                    mutableRegionsList.postValue(AppAsyncRequest.Success(list))
                }
            } catch (e: Throwable) {
                if (isActive) {
                    mutableRegionsList.postValue(AppAsyncRequest.Failed(e))
                }
            }
        }
    }

    class Factory(
        private val repository: CountryContentRepository
    ) : ViewModelProvider.Factory {

        /**
         * The cast is unchecked because modelClass is ignored and a RegionsListViewModel is always
         * returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RegionsListViewModel(repository) as T
        }
    }
}
