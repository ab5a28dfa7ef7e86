/*
 * Runs startup work behind a splash screen and tells the view when the app may continue. startApp
 * launches three IO jobs in parallel: database pre-initialization followed by the country-code
 * check, the remote config fetch followed by the UI remote state update, and device registration.
 * Once all three finish, it may wait out the rest of the MAX_TIME_SPLASH window before calling
 * startFinished. The startSuccess flag makes repeat calls report completion at once, and
 * cancelRequests cancels the scope that owns all of this work.
 */
package com.tordato.countryradios.screens.splash

import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.tordato.countryradios.R
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

class SplashPresenter(
    private val view: SplashView,
    private val application: MyApplication,
    private val contentAdsRemoteConfig: CountryRadiosUIRemoteConfig
) {
    /**
     * Set only after startFinished is about to be called, so any later startApp call skips all
     * work and reports completion immediately.
     */
    private var startSuccess = false
    /**
     * Holds the scope created by startApp. cancelRequests cancels it and clears it.
     */
    private var viewScope: CoroutineScope? = null

    fun startApp() {
        if (startSuccess) {
            view.startFinished()
            return
        }

        viewScope = CoroutineScope(
            Dispatchers.Main.immediate + CoroutineName("SplashPresenter")
        )
        viewScope?.launch {
            val startNanos = System.nanoTime()

            val job1 = launch(Dispatchers.IO) {
                initDatabase()
                initCountryCode()
            }

            // Throws if the scope was cancelled after the first job started, so the remaining jobs
            // are not launched.
            ensureActive()

            val job2 = launch(Dispatchers.IO) {
                initRemoteConfig()
                contentAdsRemoteConfig.updateRemoteState()
            }

            val job3 = launch(Dispatchers.IO) {
                registerDevice()
            }

            // All three jobs are children of this coroutine, so cancelling viewScope cancels them
            // as well.
            joinAll(job1, job2, job3)

            val tasksDuration = System.nanoTime() - startNanos
            val tasksDurationMillis = TimeUnit.NANOSECONDS.toMillis(tasksDuration)

            // With MAX_TIME_SPLASH at 5 seconds and tasks taking 1200 ms, 3800 ms remain. If the
            // tasks took 6000 ms, the result is -1000 and the splash ends immediately.
            val timeRemaining = getRemoteConfigMaxMillis() - tasksDurationMillis
            if (timeRemaining <= 0) {
                startSuccess = true
                view.startFinished()
                return@launch
            }

            // Extra delay if app opening
            if (shouldUseAppOpenDelay()) {
                // Wait out the rest of the maximum splash time
                delay(timeRemaining)
            }

            startSuccess = true
            view.startFinished()
        }
    }

    fun cancelRequests() {
        viewScope?.cancel("cancelRequests() executed")
        viewScope = null
    }

    private fun initDatabase() {
        application.preInitializeDatabase()
    }

    /**
     * A non-blank default country resource skips this step entirely. Otherwise it waits up to 3 s
     * for geolocation, then recalculates the stored country code if it has no matching Country
     * row.
     */
    private suspend fun initCountryCode() = coroutineScope {
        val defaultCountryCode = application.getString(R.string.cr_default_country)
        if (defaultCountryCode.isNotBlank()) {
            // Ignore country code initialization
            return@coroutineScope
        }
        AppSettingsManager.waitForGeolocation(GEOLOCATION_MAX_WAIT_TIME)

        ensureActive()
        val countryCode = Preferences.getDefaultCountryCode()
        val country = Country.getByCountryCode(
            MyApplication.getInstance().daoSession,
            countryCode
        )
        if (country == null) {
            Timber.d("Country code does not exist, will recalculate a new value")
            Preferences.recalcDefaultCountryCode()
        }
    }

    /**
     * The timeout is the larger of 5000 ms and MAX_TIME_SPLASH in milliseconds. For example, a
     * value of 8 gives 8000 ms. The result is null when the timeout is hit.
     */
    private suspend fun initRemoteConfig() = withTimeoutOrNull(
        timeMillis = maxOf(REMOTE_CONFIG_MAX_WAIT_TIME, getRemoteConfigMaxMillis())
    ) {
        // receive below suspends until the success listener sends. Failure has no listener, so
        // only the timeout ends the wait in that case.
        val signal = Channel<Unit>()

        val setting = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(60 * 60L)
            .setFetchTimeoutInSeconds(5)
            .build()
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettingsAsync(setting)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        val trace = FirebasePerformance.getInstance().newTrace("REMOTE_CONFIG_FETCH")
        trace.start()
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener {
                trace.stop()

                // This checks the withTimeoutOrNull block's coroutine, so a fetch that completes
                // after the timeout or after cancellation does not report analytics.
                if (!isActive) {
                    // Return if coroutine was cancelled
                    return@addOnSuccessListener
                }

                // The listener's value is true only when fetchAndActivate activated newly fetched
                // values.
                if (it) {
                    application.analyticsManager.fetchedRemoteConfigParams()
                }

                @Suppress("OPT_IN_USAGE")
                GlobalScope.launch {
                    signal.trySend(Unit)
                }
            }

        signal.receive()
    }

    /**
     * Converts the splash limit from seconds to milliseconds. Any source other than default or
     * remote falls back to 5, which gives 5000 ms.
     */
    private fun getRemoteConfigMaxMillis(): Long {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigValue = remoteConfig.getValue("MAX_TIME_SPLASH")

        val valueLong = when (remoteConfigValue.source) {
            // We only support server and default values,
            // if the source does not match set the default value of 5 secs
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT,
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> remoteConfigValue.asLong()
            else -> 5
        }

        return valueLong * 1000
    }

    /**
     * Registers only when no token is stored. Blocks for up to 5 s on the result, and runCatching
     * swallows timeouts and errors. In that case the token stays empty and the next start tries
     * again.
     */
    private fun registerDevice() {
        val token = Preferences.getDeviceToken()
        if (token.isNullOrEmpty()) {
            val register = API.registerDevice(
                AppSettingsManager.appCodename, application.versionName
            ) ?: return

            runCatching {
                val data = register.get(5, TimeUnit.SECONDS)
                data?.deviceToken?.let { Preferences.setDeviceToken(it) }
            }
        }
    }

    /**
     * Interstitial availability alone is enough. Otherwise, app-open ads must be enabled and the
     * session count must reach the threshold: 3 sessions against a threshold of 2 gives true, and
     * null rules give false.
     */
    private suspend fun shouldUseAppOpenDelay(): Boolean = withContext(Dispatchers.IO) {
        val adManager = AdManager
        val canShowInterstitial = adManager.canLoadInterstitials()

        if (canShowInterstitial) {
            true
        } else if (adManager.isAppOpenEnabled()) {
            val sessionsCount = MyApplication.getInstance().appUsageTrackerModule.sessionsCount
            val rules = adManager.getAppOpenParameters()
            rules != null && sessionsCount >= rules.showOnSplashAfterSession
        } else {
            false
        }
    }

    /**
     * startFinished is called from the Main dispatcher, either after startup work or immediately
     * on a repeat startApp.
     */
    interface SplashView {
        fun startFinished()
    }

    companion object {
        /**
         * Both constants are in milliseconds.
         */
        private const val GEOLOCATION_MAX_WAIT_TIME = 3_000L
        private const val REMOTE_CONFIG_MAX_WAIT_TIME = 5_000L
    }
}
