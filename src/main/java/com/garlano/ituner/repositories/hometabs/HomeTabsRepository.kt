package com.garlano.ituner.repositories.hometabs

import android.app.Application
import com.garlano.ituner.repositories.hometabs.HomeTabsResult.Source
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.APIResponse
import timber.log.Timber

class HomeTabsRepository(
    private val application: Application,
) {

    /**
     * Volatile so the null check in lazyInitCache sees a value published by another thread without
     * locking.
     */
    @Volatile
    private var result: HomeTabsResult? = null

    fun loadTabs(type: TopStationsType, ignoreCache: Boolean): HomeTabsResult {
        lazyInitCache()

        val result = result
        // Only a remote result short-circuits, so fallback results are retried against the server
        // on every call.
        if (!ignoreCache && result != null && result.source == Source.REMOTE) {
            return result
        }

        val serverResult = getFromServer(type)
        if (serverResult.isSuccess) {
            val serverData = serverResult.getOrThrow()
            // The raw server tabs are written to the cache before mapping, so a later fallback
            // reads the same data.
            setLocalCache(serverData)

            return HomeTabsResult(serverData.map { it.toDomain() }, Source.REMOTE)
                .also { this.result = it }
        } else {
            Timber.d("Home tabs request failed: ${serverResult.exceptionOrNull()}")

            val cachedData = getLocalCache()
            if (cachedData != null) {
                // The cache is only reached after a failed request, and if it is empty or
                // unreadable the static tabs are used.
                return HomeTabsResult(cachedData, Source.FALLBACK_CACHED)
                    .also { this.result = it }
            }
        }
        return HomeTabsResult(getDefaultTabs(), Source.FALLBACK_STATIC)
            .also { this.result = it }
    }

    fun getTabWithType(type: String): HomeTabInfo? {
        lazyInitCache()

        // The lazyInitCache call above always sets result, so the non-null assertion holds.
        return result!!.tabs.firstOrNull { it.type == type }
    }

    fun getTabWithPredicate(predicate: (HomeTabInfo) -> Boolean): HomeTabInfo? {
        lazyInitCache()

        return result?.tabs?.firstOrNull(predicate)
    }

    /**
     * Double-checked init: the fast path skips the lock, and the re-check inside the lock stops
     * two threads from both loading the cache.
     */
    private fun lazyInitCache() {
        val cachedResult = result
        if (cachedResult == null) {
            synchronized(this) {
                if (result != null) {
                    return@synchronized
                }

                // Cache errors are logged and turned into null by getLocalCache, so init falls
                // back to static tabs instead of throwing.
                result = (getLocalCache()?.let { cachedTabs ->
                    HomeTabsResult(cachedTabs, Source.FALLBACK_CACHED)
                } ?: HomeTabsResult(getDefaultTabs(), Source.FALLBACK_STATIC))
            }
        }
    }

    /**
     * Static tabs have no items, so they only give names and types.
     */
    private fun getDefaultTabs(): List<HomeTabInfo> {
        return listOf(
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_RECENTS), TYPE_RECENTS, emptyList()),
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_FAVORITES), TYPE_FAVORITES, emptyList()),
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_TOP), TYPE_POPULAR_REGIONALS, emptyList()),
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_NEAR_ME), TYPE_NEAR_ME, emptyList()),
        )
    }

    private fun getLocalCache(): List<HomeTabInfo>? {
        return kotlin.runCatching {
            cacheDataSourceGetTabs(application)
        }.also { result ->
            result.exceptionOrNull()?.let {
                Timber.e(it, "Home tabs: local cache error")
            }
        }
            .getOrNull()
            ?.map { it.toDomain() }
    }

    private fun setLocalCache(tabs: List<APIResponse.HomeTab>) {
        cacheDataSourceSetTabs(application, tabs)
    }

    private fun getFromServer(type: TopStationsType): Result<List<APIResponse.HomeTab>> {
        return apiDataSourceGetTabs(application, type)
    }

    companion object {
        const val TYPE_FAVORITES = "FAVORITES"
        const val TYPE_NEAR_ME = "NEAR_ME"
        const val TYPE_POPULAR_MYTUNER = "COUNTRY_TOP"
        const val TYPE_POPULAR_REGIONALS = "REGIONAL_APP_COUNTRY_TOP"
        const val TYPE_RECENTS = "RECENTS"
    }

    /**
     * A wrapper rather than an enum, so any raw string value can be built and passed to the data
     * source.
     */
    data class TopStationsType(
        val rawValue: String,
    ) {
        companion object {
            val AUTO = TopStationsType("AUTO")
            val BY_GEOLOCATION_STATE = TopStationsType("BY_GEOLOCATION_STATE")
            val NATIONAL = TopStationsType("NATIONAL")
            val NATIONAL3_STATE = TopStationsType("NATIONAL3_STATE")
            val STATE3_NATIONAL3_PODCAST3 = TopStationsType("STATE3_NATIONAL3_PODCAST3")
        }
    }
}
