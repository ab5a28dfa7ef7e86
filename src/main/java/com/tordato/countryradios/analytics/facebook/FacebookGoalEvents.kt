/*
 * Sends one-time goal events to the Facebook app-events logger and records in default shared
 * preferences which goals were already sent, so each goal is logged at most once. Each check
 * launches a GlobalScope coroutine on the IO dispatcher and returns its Job, so callers may wait
 * on it or ignore it. The zapping goal also keeps a running counter in the same preferences.
 * activateApp separately starts the Facebook SDK when needed. All of this is skipped unless both
 * the app ID and client token are non-empty.
 */
package com.tordato.countryradios.analytics.facebook

import android.app.Application
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * These keys name the entries in the default shared preferences that record which goals were
 * already reported and the zapping count.
 */
private const val KEY_FACEBOOK_REPORTED_FOUR_ZAPPINGS = "FACEBOOK_REPORTED_FOUR_ZAPPINGS"
private const val KEY_FACEBOOK_ZAPPING_COUNTER = "FACEBOOK_ZAPPING_COUNTER"
private const val KEY_FACEBOOK_REPORTED_ADDED_TO_FAVORITES = "FACEBOOK_REPORTED_ADDED_TO_FAVORITES"
private const val KEY_FACEBOOK_REPORTED_LTV_10_CENTS = "FACEBOOK_REPORTED_LTV_10_CENTS"

class FacebookGoalEvents(
    application: Application,
    private val facebookAppID: String,
    private val clientToken: String
) {
    /**
     * Both are lazy, so preferences and the logger are first created inside whichever IO coroutine
     * uses them first.
     */
    private val preferencesDelegate = lazy { PreferenceManager.getDefaultSharedPreferences(application) }
    private val preferences by preferencesDelegate

    private val loggerDelegate = lazy { AppEventsLogger.newLogger(application) }
    private val logger by loggerDelegate

    fun activateApp(application: Application) {
        if (hasFacebookIds()) {
            // The SDK is only initialized if it is not already, and auto-logging and advertiser-ID
            // collection are then switched on; no Job is returned here.
            GlobalScope.launch(Dispatchers.IO) {
                if (!FacebookSdk.isInitialized()) {
                    FacebookSdk.sdkInitialize(application)
                }
                FacebookSdk.setAutoLogAppEventsEnabled(true)
                FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            }
        }
    }

    fun checkReachedFourZappings(): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!hasFacebookIds()) return@launch
        if (preferences.getBoolean(KEY_FACEBOOK_REPORTED_FOUR_ZAPPINGS, false)) return@launch // only do this once
        // The stored count is incremented on every call until the goal is reported, e.g. stored 3
        // becomes 4, which logs the event.
        val zappingCounter = preferences.getInt(KEY_FACEBOOK_ZAPPING_COUNTER, 0).plus(1)
        if (zappingCounter >= 4) {
            logger.logEvent("USER_ZAPPED_4_RADIOS")
            // The final count and the reported flag are written in one edit, and from then on the
            // early return stops further counting.
            preferences.edit {
                putInt(KEY_FACEBOOK_ZAPPING_COUNTER, zappingCounter)
                putBoolean(KEY_FACEBOOK_REPORTED_FOUR_ZAPPINGS, true)
            }
        } else {
            preferences.edit {
                putInt(KEY_FACEBOOK_ZAPPING_COUNTER, zappingCounter)
            }
        }
    }

    fun addedRadioToFavorites(): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!hasFacebookIds()) return@launch
        if (preferences.getBoolean(KEY_FACEBOOK_REPORTED_ADDED_TO_FAVORITES, false)) return@launch // only do this once
        logger.logEvent("ADDED_TO_FAVORITES")
        preferences.edit {
            putBoolean(KEY_FACEBOOK_REPORTED_ADDED_TO_FAVORITES, true)
        }
    }

    fun checkLtvReachedTenCents(userLtvMicros: Long): Job = GlobalScope.launch(Dispatchers.IO) {
        if (!hasFacebookIds()) return@launch
        if (preferences.getBoolean(KEY_FACEBOOK_REPORTED_LTV_10_CENTS, false)) return@launch // only do this once
        // Micros are millionths of a currency unit, so 100_000 micros is 0.10; below that nothing
        // is stored and later calls check again.
        if (userLtvMicros >= 100_000L) { // 10 cents
            logger.logEvent("LTV_REACHED_10_CENTS_USD")
            preferences.edit {
                putBoolean(KEY_FACEBOOK_REPORTED_LTV_10_CENTS, true)
            }
        }
    }

    /**
     * If either value is empty, every public method returns without any SDK call or preference
     * write.
     */
    private fun hasFacebookIds(): Boolean {
        return facebookAppID.isNotEmpty() && clientToken.isNotEmpty()
    }
}
