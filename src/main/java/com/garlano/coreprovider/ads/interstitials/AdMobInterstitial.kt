/*
 * Loads and shows one AdMob interstitial for a configured slot, with optional screening by
 * AppHarbr. load() builds the request with consent and partner extras, then starts the SDK load on
 * the main thread. The load callback reports the outcome to the listener and keeps the ad for
 * show(). When AppHarbr is enabled, the same ahInterstitial is registered in load(), checked in
 * onAdLoaded() and unregistered in destroy(). Call load() and wait for onLoadSuccess before
 * show(); show() returns false until then.
 */
package com.garlano.coreprovider.ads.interstitials

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.core.os.bundleOf
import com.amazon.admob_adapter.APSAdMobCustomEvent
import com.amazon.device.ads.DTBAdUtil
import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.networks.applovin.AppLovinInitializer
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.AppHarbr
import com.appharbr.sdk.engine.listeners.AHListener
import com.appharbr.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.toDomain
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.reklamup.ads.admob.AdmobCustomEventInterstitial
import net.premiumads.sdk.admob.PremiumInterstitialAd
import timber.log.Timber

class AdMobInterstitial(
    private val configuration: InterstitialAdsConfiguration,
    private val enableAppHarbr: Boolean
) : InterstitialBase {

    private val nickname get() = configuration.nickname
    /**
     * Stays null until an ad loads and passes the AppHarbr check; destroy() resets it.
     */
    private var interstitial: InterstitialAd? = null

    private val ahInterstitial = AHAdMobInterstitialAd()
    /**
     * Only logs blocked ads; whether a loaded ad was blocked is read from AppHarbr in
     * onAdLoaded().
     */
    private val ahListener = AHListener { _, adType, _, reasons ->
        Timber.d("AppHarbr - onAdBlocked for: $adType, reason: ${reasons?.joinToString()}")
    }

    override fun toString(): String {
        return "AdMob($nickname)"
    }

    override fun load(
        activity: Activity,
        flagNonPersonalized: Boolean?,
        listener: InterstitialListener,
        paidEventListener: AdsPaidEventListener,
        traceSuffix: String
    ) {
        // With an empty slot id, the error is reported synchronously and no request is built.
        if (configuration.slotId.isEmpty()) {
            listener.onLoadError()
            return
        }

        val builder = AdRequest.Builder()

        // A null flag counts as false; only an explicit true adds the "npa" extras. The same
        // bundle goes to all three adapter classes.
        if (flagNonPersonalized == true) {
            val extras = bundleOf("npa" to "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            builder.addNetworkExtrasBundle(AdmobCustomEventInterstitial::class.java, extras)
            builder.addNetworkExtrasBundle(PremiumInterstitialAd::class.java, extras)
        }

        val configSlotId = configuration.subPartnerId
        // The APS bundle is added only when subPartnerId is neither null nor empty.
        if (configSlotId.isNullOrEmpty().not()) {
            builder.addNetworkExtrasBundle(
                APSAdMobCustomEvent::class.java,
                DTBAdUtil.createAdMobInterstitialRequestBundle(configSlotId)
            )
        }

        // Runs before build(), so anything it sets on the builder is part of the request.
        AppLovinInitializer.muteAudio(builder)

        // The load runs later on the main thread, so load() returns before the request starts, and
        // every listener callback arrives asynchronously.
        Handler(Looper.getMainLooper()).post {
            try {
                val traceSuccess = beginSuccessTrace(traceSuffix)
                val callback = buildCallback(listener, paidEventListener, traceSuccess)

                // When AppHarbr is enabled, the SDK gets AppHarbr's wrapping listener instead of
                // our callback. If that call returns null, the plain callback is used.
                val ahResponseListener = if (enableAppHarbr) {
                    AppHarbr.addInterstitial(AdSdk.ADMOB, ahInterstitial, callback, ahListener)
                } else null

                InterstitialAd.load(
                    activity,
                    configuration.slotId,
                    builder.build(),
                    ahResponseListener ?: callback
                )
            } catch (e : RuntimeException) {
                Timber.w(e, "Unexpected error while loading AdMob interstitial")
                listener.onLoadError()
            }
        }
    }

    override fun show(activity: Activity): Boolean {
        interstitial?.let {
            it.show(activity)
            return true
        }
        return false
    }

    /**
     * After this, show() returns false until another load succeeds.
     */
    override fun destroy() {
        interstitial = null
        AppHarbr.removeInterstitial(ahInterstitial)
    }

    /**
     * Builds the trace name from its parts. Nickname "home", suffix "start" and AppHarbr on give
     * "INTERSTITIAL_SUCCESS_home_start_APPHARBR"; an empty suffix is left out. If startTrace
     * throws, this returns null and loading goes on without a trace.
     */
    private fun beginSuccessTrace(suffix: String): Trace? {
        val strTrace = StringBuilder().apply {
            append("INTERSTITIAL_SUCCESS_$nickname")

            if (suffix.isNotEmpty()) {
                append("_$suffix")
            }

            if (enableAppHarbr) {
                append("_APPHARBR")
            }
        }.toString()

        return runCatching { FirebasePerformance.startTrace(strTrace) }.getOrNull()
    }

    private fun buildCallback(
        listener: InterstitialListener,
        paidEventListener: AdsPaidEventListener,
        successTrace: Trace?
    ): InterstitialAdLoadCallback {
        return object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitial: InterstitialAd) {
                // The AppHarbr verdict is checked first. A BLOCKED ad reports a load error and is
                // not stored, and its trace is never stopped.
                if (enableAppHarbr) {
                    val ahAdResult = AppHarbr.getInterstitialResult(ahInterstitial)
                    Timber.d("onAdLoaded() for $nickname, AppHarbr STATE => ${ahAdResult.adStateResult}   blockReasons=${ahAdResult.blockReasons}")

                    if (ahAdResult.adStateResult == AdStateResult.BLOCKED) {
                        listener.onLoadError()
                        return
                    }
                }
                Timber.d("onAdLoaded(), interstitial ready (name=$nickname)")
                // Stopping the trace here means it only records loads that succeeded and were not
                // blocked. Any failure while stopping is ignored.
                runCatching { successTrace?.stop() }
                interstitial.onPaidEventListener = OnPaidEventListener { adValue ->
                    paidEventListener.onPaidEvent(PaidAdType.INTERSTITIAL, adValue.toDomain())
                }
                // The ad is stored before onLoadSuccess(), so a listener that calls show() right
                // away will find it.
                this@AdMobInterstitial.interstitial = interstitial
                listener.onLoadSuccess()
                // Only dismissal reaches the listener. A failure to show is just logged, so in
                // that case the listener gets no onDismiss().
                interstitial.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        listener.onDismiss()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Timber.w("Failed to show interstitial. Error=$adError")
                    }
                }
            }

            /**
             * The listener gets no error details; the code and message appear only in the log.
             */
            override fun onAdFailedToLoad(error: LoadAdError) {
                Timber.d("onAdFailedToLoad interstitial ($nickname): ${error.code} ${error.message}")
                listener.onLoadError()
            }
        }
    }
}
