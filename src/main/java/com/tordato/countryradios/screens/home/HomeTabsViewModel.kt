/*
 * Loads the home tabs from the repository and publishes each attempt through remoteTabs as
 * Loading, then Success or Failed, for the screen to observe. The first load starts from init
 * without forcing a refresh; later calls can force one. The kind of top-stations list requested is
 * read from Firebase Remote Config, falling back to AUTO when no fetched value parses. When
 * ignoreUserEntities is set, the favorites and recents tabs are removed before publishing. Factory
 * passes both constructor arguments through, since the ViewModel has no default constructor.
 */
package com.tordato.countryradios.screens.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.repositories.hometabs.HomeTabInfo
import com.garlano.ituner.repositories.hometabs.HomeTabsRepository
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class HomeTabsViewModel(
    private val ignoreUserEntities: Boolean,
    private val repository: HomeTabsRepository
) : ViewModel() {

    private val mutableRemoteTabs = MutableLiveData<AppAsyncRequest<List<HomeTabInfo>>>()
    val remoteTabs: LiveData<AppAsyncRequest<List<HomeTabInfo>>> = mutableRemoteTabs.readOnly()

    init { loadRemoteTabs(false) }

    fun loadRemoteTabs(forceRefresh: Boolean): Job = viewModelScope.launch {
        // Set on the main thread before the IO work, so observers see Loading first; each call
        // starts a new coroutine, and earlier ones are not cancelled.
        mutableRemoteTabs.value = AppAsyncRequest.Loading
        runCatching {
            val tabs = withContext(Dispatchers.IO) {
                repository.loadTabs(getRemoteConfigTopStationsType() ?: HomeTabsRepository.TopStationsType.AUTO, forceRefresh).tabs.run {
                    // Example: FAVORITES, NEAR_ME, RECENTS, X becomes NEAR_ME, X when
                    // ignoreUserEntities is true.
                    if (ignoreUserEntities) {
                        filter { it.type != "FAVORITES" && it.type != "RECENTS" }
                    } else {
                        this
                    }
                }
            }
            mutableRemoteTabs.value = AppAsyncRequest.Success(tabs)
        }.onFailure {
            // Any exception from the config read, the repository or the filter ends up here
            // instead of reaching the scope.
            mutableRemoteTabs.value = AppAsyncRequest.Failed(it)
        }
    }

    /**
     * Returns null unless the value was fetched from remote. Static and in-app default values, and
     * a remote string that fails to parse, all give null, and the repository is asked for AUTO.
     */
    fun getRemoteConfigTopStationsType(): HomeTabsRepository.TopStationsType? {
        val topStationsTypeRC = FirebaseRemoteConfig.getInstance().getValue("TOP_STATIONS_TYPE")
        return when(topStationsTypeRC.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> null
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> null
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> {
                val parsedType = runCatching {
                    HomeTabsRepository.TopStationsType(topStationsTypeRC.asString())
                }.onFailure {
                    Timber.d("Failure parsing raw type => $topStationsTypeRC")
                }
                parsedType.getOrNull()
            }
            else -> null
        }
    }

    class Factory(
        private val ignoreUserEntities: Boolean,
        private val repository: HomeTabsRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked, so this factory only suits requests for
            // HomeTabsViewModel.
            @Suppress("UNCHECKED_CAST")
            return HomeTabsViewModel(ignoreUserEntities, repository) as T
        }
    }

}
