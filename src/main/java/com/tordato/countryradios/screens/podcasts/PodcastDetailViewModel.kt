/*
 * Loads a podcast's description and episode list off the main thread and publishes the progress
 * through detailRequest as Loading, then Success or Failed. Construction starts the first load,
 * and loadData can be called again to retry, cancelling any load still running so that only the
 * newest one posts a result. The Factory exists so the podcast can be passed into the constructor.
 */
package com.tordato.countryradios.screens.podcasts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PodcastDetailViewModel(
    private val podcast: Podcast
) : ViewModel() {
    /**
     * The running load, kept so that a reload or onCleared can cancel it; null when none has been
     * started or after clearing.
     */
    private var loadJob: Job? = null

    private val mutableDetailRequest = MutableLiveData<AppAsyncRequest<PodcastDetailData>>()

    init {
        // This runs before detailRequest below is assigned, which works because loadData only
        // touches mutableDetailRequest, declared above.
        loadData()
    }

    val detailRequest: LiveData<AppAsyncRequest<PodcastDetailData>> = mutableDetailRequest.readOnly()

    override fun onCleared() {
        loadJob?.cancel()
        loadJob = null
    }

    fun loadData() {
        loadJob?.cancel()
        // postValue can be called from any thread; Loading is posted before the job is launched.
        mutableDetailRequest.postValue(AppAsyncRequest.Loading)

        loadJob = viewModelScope.launch(Dispatchers.IO) {
            // The isActive checks stop a cancelled job from posting over the newer load's state.
            // For example, if a retry cancels a fetch midway, the old job's result or its
            // exception is dropped.
            runCatching { getDetail(podcast.id) }
                .onSuccess { if (isActive) mutableDetailRequest.postValue(AppAsyncRequest.Success(it)) }
                .onFailure { if (isActive) mutableDetailRequest.postValue(AppAsyncRequest.Failed(it)) }
        }
    }

    /**
     * Makes blocking repository calls on the caller's thread, which loadData puts on
     * Dispatchers.IO. Missing podcast info gives an empty description rather than a failure.
     */
    fun getDetail(podcastId: Long) : PodcastDetailData {
        val episodes = PodcastsRepository.getEpisodesForPodcast(podcastId, true)
        val description = PodcastsRepository.getPodcastInfo(podcastId)?.description ?: ""
        return PodcastDetailData(
            description = description,
            episodes = episodes
        )
    }

    class Factory(private val podcast: Podcast) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked, so any requested modelClass receives a
            // PodcastDetailViewModel.
            @Suppress("UNCHECKED_CAST")
            return (PodcastDetailViewModel(podcast) as T)
        }
    }
}
