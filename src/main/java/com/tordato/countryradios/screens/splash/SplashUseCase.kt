/*
 * Runs the startup work behind the splash screen as a single Completable: it initialises the
 * database, configures Firebase Remote Config, loads the home tabs and registers the device when
 * no token is stored yet. Each step is a fromRunnable, so it runs on whatever thread subscribes to
 * it. The merged result completes once all four steps complete and fails as soon as any one of
 * them throws.
 */
package com.tordato.countryradios.screens.splash

import android.content.Context
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.hometabs.HomeTabsRepository
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.db.DatabaseManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import io.reactivex.Completable
import radio.online.portugal.R
import timber.log.Timber
import java.util.concurrent.TimeUnit

class SplashUseCase(private val context: Context) {

    /**
     * Lazy, so the repository is looked up only when loadTabs first runs.
     */
    val homeTabs: HomeTabsRepository by lazy {
        MyApplication.getInstance().homeTabsRepository
    }

    /**
     * mergeArray subscribes to all four steps, so they have no order among themselves.
     */
    fun invoke(): Completable {
        return Completable.mergeArray(
            initDatabase(),
            initRemoteConfig(),
            loadHomeTabs(),
            registerDevice()
        )
    }

    fun initDatabase(): Completable = Completable.fromRunnable {
        val success = DatabaseManager.initializeDatabase2(context)
        // A failed database init is only logged and does not fail the Completable.
        Timber.tag("AppInitService").d("Database init => $success")
    }

    fun initRemoteConfig(): Completable = Completable.fromRunnable {
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(1))
            .build()
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // The settings, defaults and fetch calls are asynchronous and are not awaited, so this
        // step completes before the fetch finishes.
        remoteConfig.fetchAndActivate()
    }

    fun loadHomeTabs(): Completable = Completable.fromRunnable {
        homeTabs.loadTabs()
    }

    fun registerDevice(): Completable = Completable.fromRunnable {
        // Registration happens only when no token is stored, so a saved token skips the network
        // call.
        if (Preferences.getDeviceToken().isNullOrEmpty()) {
            val future = API.registerDevice(
                AppSettingsManager.getInstance().appCodename,
                MyApplication.getInstance().versionName
            )
            // A timeout, a failure or a response of another type is swallowed here, which leaves
            // the token unset for a later launch.
            runCatching {
                // This blocks the subscribing thread for up to 5000 ms while it waits for the
                // response.
                val response = future?.get(5000, TimeUnit.MILLISECONDS) as? APIResponse.RegisterDevice
                if (response?.mDeviceToken != null) {
                    Preferences.setDeviceToken(response.mDeviceToken)
                }
            }
        }
    }
}
