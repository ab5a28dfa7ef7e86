/*
 * Loads the radios of one region from CountryContentRepository on the IO dispatcher and exposes
 * them as LiveData that moves from Loading to Success or Failed. Unlike the regions list, nothing
 * loads on construction, so the screen must call loadDetail with a region id before detailRequest
 * gets a value. The nested Factory builds the view model for ViewModelProvider.
 */
package com.tordato.countryradios.screens.regions.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RegionDetailViewModel(
    private val repository: CountryContentRepository,
    private val favoritesUseCase: RecentFavoritesUseCase
) : ViewModel() {

    private val mutableDetailRequest = MutableLiveData<AppAsyncRequest<List<Radio>>>()
    val detailRequest: LiveData<AppAsyncRequest<List<Radio>>> = mutableDetailRequest.readOnly()

    private var loadJob: Job? = null

    override fun onCleared() {
        loadJob?.cancel()
        loadJob = null
    }

    /**
     * Cancels any earlier load, so calling this again with another id replaces the pending
     * request, and then posts Loading from the calling thread.
     */
    fun loadDetail(id: Long){
        loadJob?.cancel()
        mutableDetailRequest.postValue(AppAsyncRequest.Loading)
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val list = repository.getStationsFromRegion(id, -1)

                // If the job was cancelled by a newer loadDetail or by onCleared, the result is
                // dropped, so stale radios do not overwrite the newer request's state.
                if (isActive) {
                    mutableDetailRequest.postValue(AppAsyncRequest.Success(list))
                }
            } catch (e: Throwable) {
                if (isActive) {
                    mutableDetailRequest.postValue(AppAsyncRequest.Failed(e))
                }
            }
        }
    }

    class Factory(
        private val repository: CountryContentRepository,
        private val favoritesUseCase: RecentFavoritesUseCase
    ) : ViewModelProvider.Factory {

        /**
         * The cast is unchecked because create always returns a RegionDetailViewModel, whatever
         * modelClass asks for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RegionDetailViewModel(repository, favoritesUseCase) as T
        }
    }
}
