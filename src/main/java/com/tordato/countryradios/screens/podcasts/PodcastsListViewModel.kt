/*
 * Loads the podcast list for one country code off the main thread and exposes it as read-only
 * LiveData that moves from Loading to Success or Failed. Construction starts the first load, and
 * loadData can be called again to reload. Each load's subscription is held in a composite that is
 * disposed when the ViewModel is cleared, so a result that comes back late never reaches the
 * LiveData. The nested Factory passes the country code and repository in.
 */
package com.tordato.countryradios.screens.podcasts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.MyApplication
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class PodcastsListViewModel(
    private val countryCode: String,
    private val repository: PodcastsRepository
) : ViewModel() {

    private val mutablePodcasts = MutableLiveData<AppAsyncRequest<List<Podcast>>>()
    private val compositeDisposable = CompositeDisposable()

    /**
     * Observers only read this, and all writes go through mutablePodcasts.
     */
    val podcasts: LiveData<AppAsyncRequest<List<Podcast>>> = mutablePodcasts.readOnly()

    init {
        loadData()
    }

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun loadData() {
        val disposable = io.reactivex.Single.fromCallable {
            // This runs on the io thread, so it uses postValue, while the result is set directly
            // once observeOn has moved it to the main thread.
            mutablePodcasts.postValue(AppAsyncRequest.Loading)
            fetchPodcasts()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { mutablePodcasts.value = AppAsyncRequest.Success(it) },
                onError = { mutablePodcasts.value = AppAsyncRequest.Failed(it) }
            )
        // Disposing the composite in onCleared cancels any load still in flight.
        compositeDisposable.add(disposable)
    }

    private fun fetchPodcasts(): List<Podcast> {
        val country =
            Country.getByCountryCode(MyApplication.getInstance().daoSession, countryCode)
        // An unknown country code fails the !! and a null repository result becomes an
        // IOException; either exception ends up as Failed in onError.
        return repository.getPodcasts(country!!.code) ?: throw IOException("Podcasts request failed")
    }

    class Factory(
        private val countryCode: String,
        private val repository: PodcastsRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The result is always a PodcastsListViewModel, whatever class was requested.
            return PodcastsListViewModel(countryCode, repository) as T
        }
    }
}
