/*
 * Loads the item list for one home tab in the background and exposes it as LiveData that moves
 * from Loading to Success or Failed, wrapped in AppAsyncRequest. The constructor starts the first
 * load, and loadItems chooses the source from the tab key. That source is nearby radios, stored
 * favorites or recents, country top radios, or playables from the remote tab settings. Country-top
 * tabs fall back to top radios when the remote list is empty. Work runs on the io scheduler and
 * results are set on the main thread, with every subscription held in one CompositeDisposable that
 * onCleared disposes.
 */
package com.tordato.countryradios.screens.home

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garlano.android.lifecycle.readOnly
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.ituner.navigation.entities.FavoriteEntityItem
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

@SuppressLint("StaticFieldLeak") // this references only singleton-scoped objects
class HomeTabItemViewModel(
    private val tabType: String,
    private val defaultCountryCode: String
) : ViewModel() {

    companion object {
        /**
         * Passed as the type filter to UserSelectedEntity.getAll for both the favorites and
         * recents queries.
         */
        private val ALL_TYPES = intArrayOf(0, 1)
    }

    private val compositeDisposable = CompositeDisposable()
    /**
     * Only this class writes here. The Loading value is posted from the io thread, and the final
     * result is set on the main thread.
     */
    private val mutableItems = MutableLiveData<AppAsyncRequest<List<NavigationEntityItem>>>()
    val items: LiveData<AppAsyncRequest<List<NavigationEntityItem>>> = mutableItems.readOnly

    init {
        // Starts loading on creation, so observers of items get a value without calling loadItems
        // themselves.
        loadItems()
    }

    /**
     * Each call adds a new subscription without disposing earlier ones, so whichever load finishes
     * last sets items.
     */
    fun loadItems() {
        compositeDisposable.add(
            Single.defer<List<NavigationEntityItem>> {
                FirebaseCrashlytics.getInstance().log("HomeTabItemFragment: loading items for $tabType")
                mutableItems.postValue(AppAsyncRequest.Loading)
                when (tabType) {
                    "NEAR_ME" -> {
                        Single.fromCallable {
                            val latitude = MytunerLocationManager.getLatitude()
                            val longitude = MytunerLocationManager.getLongitude()
                            // If either coordinate is unknown, no query runs and the tab succeeds
                            // with an empty list rather than failing.
                            val radios = if (latitude != null && longitude != null) {
                                Radio.getClosest(
                                    MyApplication.getInstance().daoSession,
                                    latitude,
                                    longitude,
                                    60
                                )?.map { radio ->
                                    FavoriteEntityItem(
                                        radio,
                                        "NEAR_ME"
                                    )
                                }
                            } else {
                                null
                            }
                            // A null result from getClosest is also turned into an empty list.
                            radios ?: emptyList()
                        }
                    }
                    "FAVORITES" -> {
                        Single.fromCallable {
                            val daoSession = MyApplication.getInstance().daoSession
                            // Null entries and entries without the favorite flag are dropped, and
                            // each remaining entry keeps its stored timestamp. distinct removes
                            // duplicates according to FavoriteEntityItem equality.
                            UserSelectedEntity.getAll(daoSession, 0, ALL_TYPES)?.filter {
                                it != null && it.isFavorite
                            }?.map {
                                FavoriteEntityItem(it.getObject(daoSession), "FAVORITES", it.timestamp)
                            }?.distinct() ?: emptyList()
                        }
                    }
                    "RECENTS" -> {
                        Single.fromCallable {
                            val daoSession = MyApplication.getInstance().daoSession
                            // Same pipeline as favorites, but filtered on the recent flag and
                            // labelled RECENTS.
                            UserSelectedEntity.getAll(daoSession, 1, ALL_TYPES)?.filter {
                                it != null && it.isRecent
                            }?.map {
                                FavoriteEntityItem(it.getObject(daoSession), "RECENTS", it.timestamp)
                            }?.distinct() ?: emptyList()
                        }
                    }
                    "COUNTRY_TOP",
                    "REGIONAL_APP_COUNTRY_TOP" -> {
                        if ("portugal".equals("usa", ignoreCase = true)) {
                            // callable used to return a top POPULAR item relative to the current user location from MyTuner
                            Single.fromCallable { loadPopularRadiosFromMytuner() }
                        } else {
                            // RxJava2 operators to build a callable that first tries to get the playables configured for this remote tab
                            // but if gets an empty result returns instead a top POPULAR item relative to the current user location from MyTuner (callable above)
                            Single.create<List<NavigationEntityItem>> {
                                // The list comes through the emitter, and flatMap below inspects
                                // it.
                                loadCustomPlayables(it)
                            }.flatMap {
                                // If a remote tab is missing or has no items, it emits an empty
                                // list, so this branch shows the top radios instead.
                                if (it.isEmpty()) {
                                    Single.fromCallable {
                                        loadPopularRadiosFromMytuner()
                                    }
                                } else {
                                    Single.just(it)
                                }
                            }
                        }
                    }
                    else -> Single.create<List<NavigationEntityItem>> {
                        // Any other key is treated as a remote tab key, and its list comes only
                        // from the remote settings, possibly empty.
                        loadCustomPlayables(it)
                    }
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        FirebaseCrashlytics.getInstance().log("HomeTabItemFragment: load finished for $tabType with error")
                        mutableItems.value = AppAsyncRequest.Failed(it)
                    },
                    onSuccess = {
                        FirebaseCrashlytics.getInstance().log("HomeTabItemFragment: load finished for $tabType with count=${it.size}")
                        mutableItems.value = AppAsyncRequest.Success(it)
                    }
                )
        )
    }

    /**
     * Used inside Single.fromCallable, so a null return here is turned by RxJava 2 into an error,
     * and items becomes Failed.
     */
    private fun loadPopularRadiosFromMytuner(): List<NavigationEntityItem>? {
        val daoSession = MyApplication.getInstance().daoSession
        val country = Country.getByCountryCode(daoSession, defaultCountryCode)
        // A country with useStates gets the top radios for the state nearest the current
        // coordinates; a missing country or one without states gets the general top list.
        val radios = if (country != null && country.useStates) {
            Radio.getTopForNearestState(daoSession, country.id, MytunerLocationManager.getLatitude(), MytunerLocationManager.getLongitude(), 1000)
        } else {
            Radio.getTop(daoSession, 1000)
        }
        return radios?.map {
            FavoriteEntityItem(it, tabType)
        }?.distinct()
    }

    @SuppressLint("CheckResult")
    private fun loadCustomPlayables(emitter: SingleEmitter<List<NavigationEntityItem>>) {
        val items = mutableListOf<NavigationEntityItem>()
        // Picks the first remote tab whose mKey equals tabType. If none matches, the method ends
        // with an empty success at the bottom.
        val tab: APIResponse.HomeTab? = AppSettingsManager.getInstance().remoteTabs.firstOrNull { it.mKey == tabType }
        if (tab != null) {
            // Only the first 1000 tab items are considered.
            tab.mTabItems?.take(1000)?.let { tempItems ->
                if (tempItems.isNotEmpty()) {
                    // Ids are gathered first so that all radios come from a single getAllForIds
                    // query instead of one query per item.
                    val radioIds: MutableList<Long> = mutableListOf()
                    tempItems.forEach {
                        it.mRadioId?.let { radioId ->
                            radioIds.add(radioId)
                        }
                    }
                    // Skips the database query once the subscription is disposed, returning
                    // without emitting.
                    if (emitter.isDisposed) {
                        return
                    }
                    // Looked up by radio id below. Ids with no match, or whose value is not a
                    // NavigationEntityItem, are skipped silently.
                    val radios = Radio.getAllForIds(MyApplication.getInstance().daoSession, radioIds)

                    // Counts podcasts only. For tab items radio, podcast, radio, podcast, the
                    // podcasts get positions 0 and 1.
                    var podcastPos = 0
                    for (tabItem in tempItems) {
                        if (tabItem.mRadioId != null) {
                            (radios[tabItem.mRadioId] as? NavigationEntityItem)?.let {
                                items.add(it)
                            }
                        } else {
                            // Writes the position into the podcast object held by the tab item
                            // itself. Items with neither a radio id nor a podcast add nothing.
                            tabItem.mPodcast?.position = podcastPos
                            tabItem.mPodcast?.let {
                                items.add(it)
                                podcastPos += 1
                            }
                        }
                        // Disposal is checked only when the list size is 0, 50, 100 and so on,
                        // keeping the check cheap; on disposal the method returns without
                        // emitting.
                        if (items.size % 50 == 0 && emitter.isDisposed) {
                            return
                        }
                    }
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(items)
                    }
                    // Returns here so that the non-fatal report and the second onSuccess below are
                    // not reached.
                    return
                }
            }
            // Reached when the tab exists but its items are null or empty. It is recorded as a
            // non-fatal, and then an empty list is emitted.
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Tab type ${tabType} has null playables"))
        } else {
            Timber.d("Tab not found: $tabType")
        }
        // An empty success lets country-top tabs fall back to top radios instead of failing.
        emitter.onSuccess(items)
    }

    override fun onCleared() {
        // Disposing cancels pending loads, and loadCustomPlayables notices this through
        // emitter.isDisposed.
        compositeDisposable.dispose()
    }

    class Factory(private val tabType: String, private val defaultCountryCode: String) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T = HomeTabItemViewModel(tabType, defaultCountryCode) as T
    }
}
