package com.garlano.ituner.repositories.hometabs

import android.app.Application
import androidx.core.os.ConfigurationCompat
import com.garlano.coreprovider.android.OSFixes
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.hometabs.HomeTabsResult.Source
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import timber.log.Timber

class HomeTabsRepository(
    private val application: Application,
) {

    /**
     * Shared between threads and always replaced whole. Nothing here sets it back to null, so once
     * lazyInitCache has run it stays non-null.
     */
    @Volatile
    private var result: HomeTabsResult? = null

    /**
     * Only a REMOTE result is served from memory, so a fallback result makes every call try the
     * server again. Example: after a failed request with a saved copy, the source is
     * FALLBACK_CACHED, and the next call with ignoreCache false still goes to the server.
     */
    fun loadTabs(type: TopStationsType, ignoreCache: Boolean): HomeTabsResult {
        lazyInitCache()

        // Reads the volatile field once, so the check and the return see the same value.
        val result = result
        if (!ignoreCache && result != null && result.source == Source.REMOTE) {
            return result
        }

        val serverResult = getFromServer(type)
        if (serverResult.isSuccess) {
            val serverData = serverResult.getOrThrow()
            // Saves the raw API form rather than the mapped tabs, so getLocalCache can map it
            // again later.
            setLocalCache(serverData)

            return HomeTabsResult(serverData.map { it.toDomain() }, Source.REMOTE)
                .also { this.result = it }
        } else {
            Timber.d("Home tabs request failed: ${serverResult.exceptionOrNull()}")

            val cachedData = getLocalCache()
            if (cachedData != null) {
                return HomeTabsResult(cachedData, Source.FALLBACK_CACHED)
                    .also { this.result = it }
            }
        }
        return HomeTabsResult(getDefaultTabs(), Source.FALLBACK_STATIC)
            .also { this.result = it }
    }

    fun getTabWithType(type: String): HomeTabInfo? {
        lazyInitCache()

        // The non-null assertion holds because lazyInitCache above leaves a value and nothing here
        // clears it.
        return result!!.tabs.firstOrNull { it.type == type }
    }

    fun getTabWithPredicate(predicate: (HomeTabInfo) -> Boolean): HomeTabInfo? {
        lazyInitCache()

        return result?.tabs?.firstOrNull(predicate)
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the field is set, and the
     * second check inside the lock stops two threads from both reading preferences. loadTabs
     * writes the field without this lock, so its result can replace this one at any time.
     */
    private fun lazyInitCache() {
        val cachedResult = result
        if (cachedResult == null) {
            synchronized(this) {
                if (result != null) {
                    return@synchronized
                }

                result = (getLocalCache()?.let { cachedTabs ->
                    HomeTabsResult(cachedTabs, Source.FALLBACK_CACHED)
                } ?: HomeTabsResult(getDefaultTabs(), Source.FALLBACK_STATIC))
            }
        }
    }

    private fun getDefaultTabs(): List<HomeTabInfo> {
        return listOf(
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_RECENTS), TYPE_RECENTS, emptyList()),
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_FAVORITES), TYPE_FAVORITES, emptyList()),
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_TOP), TYPE_POPULAR_REGIONALS, emptyList()),
            HomeTabInfo(application.getString(R.string.TRANS_HOME_HEADER_NEAR_ME), TYPE_NEAR_ME, emptyList()),
        )
    }

    /**
     * Read and parse failures are logged and treated like an empty cache, so a corrupt saved value
     * leads to the static defaults instead of an exception.
     */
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
     * Wraps the server's top-stations mode string. As a data class, two instances with the same
     * rawValue are equal.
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

internal fun APIResponse.HomeTab.toDomain(): HomeTabInfo {
    return HomeTabInfo(name, key, tabItems?.mapNotNull { it.toDomain() }.orEmpty())
}

/**
 * Returns null for an item with neither field set, and the caller drops it. When both are set, the
 * radio id wins.
 */
private fun APIResponse.HomeTabItem.toDomain(): HomeTabPlayableInfo? {
    val radioId = this.radioId
    val podcast = this.podcast
    return when {
        radioId != null -> HomeTabPlayableInfo.RadioData(radioId)
        podcast != null -> HomeTabPlayableInfo.PodcastData(podcast)
        else -> null
    }
}

internal fun apiDataSourceGetTabs(
    application: Application,
    type: HomeTabsRepository.TopStationsType?
): Result<List<APIResponse.HomeTab>> {
    // Uses the first configured locale. A null type falls back to AUTO.
    val locale = ConfigurationCompat.getLocales(application.resources.configuration).get(0)!!
    val appCodename = AppSettingsManager.appCodename
    val defaultCountryCode = Preferences.getDefaultCountryCode()
    val localeString = OSFixes.localeToSimplifiedString(locale)
    val deviceToken = Preferences.getDeviceToken()
    val topStationsType = type?.rawValue ?: HomeTabsRepository.TopStationsType.AUTO.rawValue

    // Fails before any network call when no device token is stored.
    if (deviceToken.isEmpty()) {
        return Result.failure(Throwable("Device token is null, cannot request home tabs"))
    }

    FirebaseCrashlytics.getInstance()
        .log("Will call getHomeTabs() (deviceToken.isEmpty=false, appCodename.isEmpty=${appCodename.isEmpty()})")

    val future = API.getHomeTabs(appCodename, defaultCountryCode, localeString, deviceToken, topStationsType)
    return try {
        // Blocks the calling thread for at most 10 seconds. A timeout throws and ends up as a
        // failure below.
        val home = future.get(10, TimeUnit.SECONDS)
        if (home == null) {
            Result.failure(Throwable("Home tabs are null, reason unknown"))
        } else {
            Result.success(home.tabs)
        }
    } catch (e: Throwable) {
        // Every exception becomes a failure Result, but only the ones
        // API.shouldReportFutureException accepts are sent to Crashlytics.
        if (API.shouldReportFutureException(e)) {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Error making home tabs request", e))
        }
        Result.failure(e)
    }
}

// Returns null when nothing has been cached yet
internal fun cacheDataSourceGetTabs(application: Application): List<APIResponse.HomeTab>? {
    val type = object : TypeToken<List<APIResponse.HomeTab>>() {}.type
    val json = PreferencesHelpers.getStringSetting(application, R.string.pref_key_home_config, "")
    return Gson().fromJson(json, type)
}

internal fun cacheDataSourceSetTabs(application: Application, tabs: List<APIResponse.HomeTab>) {
    val json = Gson().toJson(tabs)
    PreferencesHelpers.setStringSetting(application, R.string.pref_key_home_config, json)
    // Stores the save time in milliseconds next to the JSON.
    PreferencesHelpers.setLongSetting(
        application,
        R.string.pref_key_home_config_last_loaded_at,
        System.currentTimeMillis()
    )
}
