/*
 * Decides whether to open the rating screen by combining remote-config parameters with stored
 * usage counters. showRater reads the counters on the IO dispatcher, applies the gates in order,
 * records the display and then starts RaterActivity on the main thread.
 */
package com.tordato.countryradios.common

import android.app.Activity
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.screens.rater.RaterActivity
import com.tordato.countryradios.screens.rater.remote.AppRaterParams
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppRaterUtils {

    /**
     * Evaluated once on first access and reused for the process lifetime, whereas remote reads the
     * config anew on every call.
     */
    val remoteParams by lazy { remote }

    val remote: AppRaterParams
        get() {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val value = firebaseRemoteConfig.getValue("APP_RATER")
            return when (value.source) {
                // A remote or in-app default value is parsed, falling back to DEFAULT if parsing
                // returns null. A static source, meaning no value at all, goes straight to
                // DEFAULT.
                FirebaseRemoteConfig.VALUE_SOURCE_REMOTE, FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> {
                    AppRaterParams.parse(value.asString()) ?: AppRaterParams.DEFAULT
                }
                else -> AppRaterParams.DEFAULT
            }
        }

    /**
     * Decides if rater should be shown depending on app usage and params.
     */
    suspend fun showRater(activity: Activity): Boolean = withContext(Dispatchers.IO) {
        val appUsageModule = CountryRadiosApplication.instance.appUsageTrackerModule
        val currentSessionCount: Int = appUsageModule.sessionsCount
        val lastDisplayedSession: Int = appUsageModule.raterLastDisplayedSession
        val successfulPlayCount: Int = appUsageModule.raterSuccessfulPlayCount
        val wasRaterUsed: Boolean = appUsageModule.wasRaterUsedBefore()
        val hasStreamError: Boolean = appUsageModule.hasRaterReceivedStreamError()
        // Aborts if the caller was cancelled before any state is written.
        ensureActive()

        if (!remoteParams.enabled) return@withContext false
        if (successfulPlayCount < remoteParams.zappingCount) return@withContext false
        if (wasRaterUsed) return@withContext false
        if (hasStreamError) return@withContext false
        if (lastDisplayedSession == currentSessionCount) return@withContext false

        val minimumSessions: Int = remoteParams.minimumSessions
        // With lastDisplayedSession 3 and minimumSessions 2, the rater needs a currentSessionCount
        // of at least 6.
        if (lastDisplayedSession + minimumSessions + 1 > currentSessionCount) return@withContext false

        // Display rater
        appUsageModule.raterDisplayed(currentSessionCount)
        ensureActive()

        // withContext waits for this child, so true is returned only after the start request has
        // run on the main thread.
        launch(Dispatchers.Main) {
            val intent = RaterActivity.startIntent(activity)
            activity.startActivity(intent)
        }
        return@withContext true
    }
}
