package com.garlano.ituner.repositories.hometabs

import android.app.Application
import androidx.core.os.ConfigurationCompat
import com.garlano.coreprovider.android.OSFixes
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit

internal fun APIResponse.HomeTab.toDomain(): HomeTabInfo {
    // Items that carry neither a radio id nor a podcast are dropped, and a null item list becomes
    // an empty tab.
    return HomeTabInfo(name, key, tabItems?.mapNotNull { it.toDomain() }.orEmpty())
}

private fun APIResponse.HomeTabItem.toDomain(): HomeTabPlayableInfo? {
    val radioId = this.radioId
    val podcast = this.podcast
    // A radio id takes precedence when an item carries both a radio id and a podcast.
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
    // Uses the first configured locale; the non-null assertion throws if the locale list is empty.
    val locale = ConfigurationCompat.getLocales(application.resources.configuration).get(0)!!
    val appCodename = AppSettingsManager.appCodename
    val defaultCountryCode = Preferences.defaultCountryCode
    val localeString = OSFixes.localeToSimplifiedString(locale)
    val deviceToken = Preferences.deviceToken
    // A null type falls back to AUTO.
    val topStationsType = type?.rawValue ?: HomeTabsRepository.TopStationsType.AUTO.rawValue

    // Without a device token the request is not sent at all and the caller gets a failure.
    if (deviceToken.isEmpty()) {
        return Result.failure(Throwable("Device token is null, cannot request home tabs"))
    }

    FirebaseCrashlytics.getInstance()
        .log("Will call getHomeTabs() (deviceToken.isEmpty=false, appCodename.isEmpty=${appCodename.isEmpty()})")

    val future = API.getHomeTabs(appCodename, defaultCountryCode, localeString, deviceToken, topStationsType)
    return try {
        // Blocks the calling thread for up to 10 seconds, so this must not run on the main thread;
        // a timeout lands in the catch below.
        val home = future.get(10, TimeUnit.SECONDS)
        if (home == null) {
            Result.failure(Throwable("Home tabs are null, reason unknown"))
        } else {
            Result.success(home.tabs)
        }
    } catch (e: Throwable) {
        // Only exceptions the API marks as reportable go to Crashlytics; every error is still
        // returned as a failure.
        if (API.shouldReportFutureException(e)) {
            FirebaseCrashlytics.getInstance().recordException(RuntimeException("Error making home tabs request", e))
        }
        Result.failure(e)
    }
}

// Returns null when nothing has been cached yet
internal fun cacheDataSourceGetTabs(application: Application): List<APIResponse.HomeTab>? {
    val type = object : TypeToken<List<APIResponse.HomeTab>>() {}.type
    // With no cached value the empty default makes Gson return null rather than throw.
    val json = PreferencesHelpers.getStringSetting(application, R.string.pref_key_home_config, "")
    return Gson().fromJson(json, type)
}

internal fun cacheDataSourceSetTabs(application: Application, tabs: List<APIResponse.HomeTab>) {
    val json = Gson().toJson(tabs)
    PreferencesHelpers.setStringSetting(application, R.string.pref_key_home_config, json)
    // Stores the save time alongside the JSON so callers can judge how old the cached tabs are.
    PreferencesHelpers.setLongSetting(
        application,
        R.string.pref_key_home_config_last_loaded_at,
        System.currentTimeMillis()
    )
}
