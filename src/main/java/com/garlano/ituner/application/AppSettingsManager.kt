/*
 * Holds app-wide settings in one object: codename, store URL, purchase state from an unlock
 * repository, and an IP-based geolocation that decides whether a radio may play. init must run
 * first, because isFree, isPaid and getGeolocationCodes read the lateinit fields it sets.
 * getGeolocationCodes fills geolocation either from preferences cached in the last two days or
 * from an API request whose callback fills it. Until one of these finishes, loadingGeolocation
 * stays true, and waitForGeolocation polls that flag.
 */
package com.garlano.ituner.application

import android.app.Application
import com.garlano.ituner.appunlock.AppUnlockRepository
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

object AppSettingsManager {
    /**
     * Written by GeolocationCodesCallback on the thread that completes the API future and read
     * from other threads; null until a lookup succeeds.
     */
    @Volatile
    internal var geolocation: APIResponse.Geolocation? = null

    @Volatile
    internal var loadingGeolocation: Boolean = false

    lateinit var appCodename: String
        private set
    lateinit var appStoreUrl: String
        private set

    private lateinit var appUnlockRepository: AppUnlockRepository
    private lateinit var appUsageTracker: AppUsageTrackerModule

    @JvmStatic
    fun getInstance(): AppSettingsManager = this

    fun isFree(): Boolean = !appUnlockRepository.isAppPurchased()

    fun isPaid(): Boolean {
        return appUnlockRepository.isAppPurchased()
    }

    fun getGeolocationCodes(application: Application) {
        loadingGeolocation = true
        val lastTimeStamp = PreferencesHelpers.getLongSetting(
                application,
                R.string.pref_key_location_ip_last_timestamp,
                0
        )
        // True when the cache is at most two days old: one day old passes, three days old goes to
        // the API. A zero timestamp means nothing was ever stored and is rejected below.
        val cachedTimestampIsOldest = System.currentTimeMillis() - lastTimeStamp <= TimeUnit.DAYS.toMillis(2)
        try {
            if (lastTimeStamp != 0L && cachedTimestampIsOldest) {
                val latitude = PreferencesHelpers.getStringSetting(application, R.string.pref_key_location_ip_latitude)
                val longitude = PreferencesHelpers.getStringSetting(application, R.string.pref_key_location_ip_longitude)
                val geocodes = PreferencesHelpers.getStringSetting(application, R.string.pref_key_location_ip_geocodes)
                if (!latitude.isNullOrBlank() && !longitude.isNullOrBlank() && !geocodes.isNullOrBlank()) {
                    val currentGeolocation = APIResponse.Geolocation()
                    currentGeolocation.latitude = latitude.toDouble()
                    currentGeolocation.longitude = longitude.toDouble()
                    currentGeolocation.codes = geocodes.split(",").toTypedArray()
                    geolocation = currentGeolocation
                    loadingGeolocation = false
                    return
                }
            }
        } catch (t: Throwable) {
            // unusable cached values: fall through and request the codes from the API
        }

        val geolocationTask = API.getGeolocationCodes(appCodename)
        // On this path the callback, not this method, clears loadingGeolocation, so the flag stays
        // true while the request is pending.
        Futures.addCallback(
                geolocationTask,
                GeolocationCodesCallback(application),
                MoreExecutors.directExecutor()
        )
    }

    /**
     * Returns false only for a Radio whose own codes share none with the device's codes. With no
     * geolocation loaded, everything is permitted. Example: device IT and EU against radio "US,EU"
     * keeps EU, so true.
     */
    fun isGeolocationPermitted(playable: Playable?): Boolean {
        val loc = geolocation
        loc?.codes?.let { geocodes ->
            if (playable is Radio) {
                val radio = playable
                if (!radio.geolocationCodes.isNullOrEmpty()) {
                    val radioGeocodes = ArrayList<String>()
                    radioGeocodes += geocodes
                    radioGeocodes.retainAll(radio.geolocationCodes.split(","))
                    return !radioGeocodes.isEmpty()
                } else return true
            } else return true
        }

        return true
    }

    fun init(
            appCodename: String,
            appStoreUrl: String,
            unlockRepository: AppUnlockRepository,
            appUsageTracker: AppUsageTrackerModule
    ) {
        this.appCodename = appCodename
        this.appStoreUrl = appStoreUrl
        this.appUnlockRepository = unlockRepository
        this.appUsageTracker = appUsageTracker
    }

    /**
     * Returns at once when no lookup is running; otherwise it checks every 300 ms. With timeoutMs
     * 1000 the budget runs 700, 400, 100, -200, so it stops after four sleeps, and it may return
     * null.
     */
    suspend fun waitForGeolocation(timeoutMs: Long = Long.MAX_VALUE): APIResponse.Geolocation? {
        if (!loadingGeolocation) {
            return geolocation
        }

        var waitingMs = timeoutMs
        coroutineScope {
            while (loadingGeolocation) {
                delay(300)
                waitingMs -= 300
                if (waitingMs <= 0) {
                    break
                }
            }
        }
        return geolocation
    }
}
