/*
 * Loads and shows one AdMob app-open ad and holds at most one loaded instance. load does nothing
 * while an ad is held. Its callback stores the ad, routes paid events as PaidAdType.APP_OPEN and
 * notifies the optional listener. show works only when an ad is held and none is showing. It
 * attaches a full-screen callback that clears the held ad on dismissal or show failure, so the
 * next load fetches a new ad. isShowingAd is set by the showed callback, not by show itself.
 */
package com.garlano.coreprovider.ads.appopen

import android.app.Activity
import android.app.Application
import androidx.core.os.bundleOf
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.error.admob.toBaseError
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.toDomain
import timber.log.Timber

class AdMobAppOpenAd(
    val configuration: SimpleAdsConfiguration
) : AppOpenAdBase {

    /**
     * A non-null value means a loaded ad that has not been used yet, and isAdLoaded reads only
     * this field.
     */
    private var appOpenAd: AppOpenAd? = null
    private var isShowingAd = false

    override fun load(
        application: Application,
        flagNonPersonalized: Boolean?,
        listener: AppOpenAdLoadListener?,
        paidEventListener: AdsPaidEventListener
    ) {
        // Only a finished load sets appOpenAd, so each call made while a request is still in
        // flight starts another request.
        if (isAdLoaded()) return

        Timber.d("Loading new request")
        AppOpenAd.load(
            application,
            configuration.slotId,
            buildAdRequest(flagNonPersonalized),
            buildLoadCallback(paidEventListener, listener),
        )
    }

    override fun show(activity: Activity, listener: AppOpenAdShowListener): Boolean {
        if (isShowingAd) {
            Timber.d("AppOpen is already showing")
            return false
        }
        if (!isAdLoaded()) {
            Timber.d("Could not show AppOpen (not loaded)")
            return false
        }

        Timber.d("About to show AppOpen ad")
        // The isAdLoaded check just above ensures this is non-null when reached on the same
        // thread.
        val ad = appOpenAd!!
        // The callback is attached before show so that the showed, dismissed and failed events
        // update this object's state.
        ad.fullScreenContentCallback = buildShowCallback(listener)
        ad.show(activity)
        return true
    }

    override fun isAdLoaded(): Boolean {
        return appOpenAd != null
    }

    /**
     * Clears the held ad and the showing flag without notifying any listener.
     */
    override fun destroy() {
        appOpenAd = null
        isShowingAd = false
    }

    private fun buildAdRequest(npa: Boolean?): AdRequest {
        val builder = AdRequest.Builder()
        // Only an explicit true adds the npa extra that requests non-personalized ads; null and
        // false send a plain request.
        if (npa == true) {
            builder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                bundleOf("npa" to "1")
            )
        }
        return builder.build()
    }

    private fun buildLoadCallback(
        paidListener: AdsPaidEventListener,
        listener: AppOpenAdLoadListener?
    ) = object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Timber.e("Failed to preload AppOpen: %s", loadAdError.toString())
            appOpenAd = null
            listener?.onLoadError(loadAdError.toBaseError())
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            // The paid listener is bound to each loaded ad, so revenue events from this ad are
            // reported as APP_OPEN.
            ad.setOnPaidEventListener {
                paidListener.onPaidEvent(
                    adType = PaidAdType.APP_OPEN,
                    adValue = it.toDomain()
                )
            }

            appOpenAd = ad
            // Passes this wrapper rather than the raw AppOpenAd, so callers still show the ad
            // through this class.
            listener?.onLoadSuccess(this@AdMobAppOpenAd)
        }
    }

    private fun buildShowCallback(listener: AppOpenAdShowListener): FullScreenContentCallback {
        return object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Clearing the ad after dismissal means each loaded ad is shown at most once, and
                // callers must load again.
                appOpenAd = null
                isShowingAd = false
                listener.onDismiss()
            }

            override fun onAdShowedFullScreenContent() {
                isShowingAd = true
                listener.onShowSuccess()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // The ad is dropped on a show failure, so the next load can fetch a fresh instance.
                appOpenAd = null
                isShowingAd = false
                listener.onShowFailed("Failed to show AppOpen ad: $error")
            }
        }
    }
}
