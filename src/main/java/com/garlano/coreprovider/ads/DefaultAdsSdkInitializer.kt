/*
 * Starts the ad SDKs. AdMob is set up on the calling thread: it gets test device ids, is
 * initialized and is muted. AppHarbr is initialized on a dedicated background HandlerThread, with
 * settings taken from AppHarbrParams. That thread is created and started lazily by the first
 * initAppHarbr call with a non-empty key, and later calls reuse it. Consent changes are accepted
 * but ignored.
 */
package com.garlano.coreprovider.ads

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.garlano.coreprovider.ads.appharbr.AppHarbrParams
import com.garlano.coreprovider.test.AdMobTestDevices
import com.appharbr.sdk.configuration.AHSdkConfiguration
import com.appharbr.sdk.configuration.AHSdkDebug
import com.appharbr.sdk.engine.AppHarbr
import com.appharbr.sdk.engine.InitializationFailureReason
import com.appharbr.sdk.engine.listeners.OnAppHarbrInitializationCompleteListener
import com.google.android.gms.ads.MobileAds
import timber.log.Timber

object DefaultAdsSdkInitializer : AdsSdkInitializer {
    // Background thread on which the AppHarbr SDK is initialized
    private val appHarbrThread: HandlerThread by lazy {
        HandlerThread("AppHarbrThread").apply { start() }
    }

    override fun initAppHarbr(
        application: Application,
        apiKey: String,
        appHarbrParams: AppHarbrParams
    ) {
        // An empty key skips initialization, so on its own it never starts the background thread.
        if (apiKey.isEmpty()) return
        Handler(appHarbrThread.looper).post {
            privateInitAppHarbr(application, apiKey, appHarbrParams)
        }
    }
    override fun initSdks(applicationContext: Context) {
        // The new configuration is built from the current one, so only the test device ids change,
        // and it is set before initialize is called.
        val configuration = MobileAds
            .getRequestConfiguration()
            .toBuilder()
            .setTestDeviceIds(AdMobTestDevices.getTestDevices(applicationContext))
            .build()

        MobileAds.setRequestConfiguration(configuration)
        MobileAds.initialize(applicationContext)
        // Volume 0 together with the muted flag keeps ad audio silent for the whole app.
        MobileAds.setAppVolume(0.0f)
        MobileAds.setAppMuted(true)
    }

    override fun changeConsent(tcString: String) = Unit

    /**
     * privateInitAppHarbr passes false, so debugging stays off and blockAll has no effect.
     */
    private fun getDebugMode(enable: Boolean, blockAll: Boolean = false): AHSdkDebug {
        return if (!enable) {
            AHSdkDebug(false)
        } else {
            AHSdkDebug(true)
                .withBlockAll(blockAll)
        }
    }

    private fun privateInitAppHarbr(application: Application, apiKey: String, params: AppHarbrParams) {
        val configurationBuilder = AHSdkConfiguration
            .Builder(apiKey)
            .withDebugConfig(getDebugMode(false))
            .withMuteAd(params.muteSound)

        // Only a positive limit reaches the builder; for example, 15 sets a 15-second limit. A
        // null or 0 limit leaves the time limit unset.
        params.interstitialSecondsLimit?.takeIf { it > 0 }?.let { seconds ->
            configurationBuilder.withInterstitialAdTimeLimit(seconds)
        }

        // The result is only logged, and a failure is neither retried nor reported to callers.
        AppHarbr.initialize(application, configurationBuilder.build(), object :
            OnAppHarbrInitializationCompleteListener {

            override fun onSuccess() {
                Timber.d("AppHarbr SDK Initialized Successfully")
            }

            override fun onFailure(reason: InitializationFailureReason) {
                Timber.e("AppHarbr SDK Initialization Failed: ${reason.readableHumanReason}")
            }
        })
    }
}
