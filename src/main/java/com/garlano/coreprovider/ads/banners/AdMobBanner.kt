/*
 * Creates and loads one AdMob banner view for a banner configuration, reporting load results to a
 * BannerListener and paid events to an AdsPaidEventListener. load builds the view and its size,
 * then assembles an AdRequest with network extras for non-personalized ads, an Amazon sub-partner
 * id, audio muting and the collapsible flag, and posts the actual loadAd to the main thread.
 * bannerView is the state shared by load, getBanner and destroy. destroy unregisters the view from
 * AppHarbr, and its posted cleanup clears the field only if a newer load has not replaced it.
 */
package com.garlano.coreprovider.ads.banners

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.core.os.bundleOf

import com.amazon.admob_adapter.APSAdMobCustomEvent
import com.amazon.device.ads.DTBAdUtil
import com.garlano.coreprovider.ads.domain.BannerAdsConfiguration
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.networks.applovin.AppLovinInitializer
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AppHarbr
import com.appharbr.sdk.engine.listeners.AHListener
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.toDomain
import com.reklamup.ads.admob.AdmobCustomEventBanner

import net.premiumads.sdk.admob.PremiumBannerAd

import timber.log.Timber

class AdMobBanner(
    private val configuration: BannerAdsConfiguration,
    private val enableAppHarbr: Boolean,
    private val enableCollapsibleBanners: Boolean
) : BannerBase {

    override val nickname: String
        get() = configuration.nickname

    private val ahListener = AHListener { _, adUnitId, _, reasons ->
        Timber.d("AppHarbr - onAdBlocked for: $adUnitId, reason: ${reasons?.joinToString()}")
    }

    private var bannerView: AdView? = null

    override fun getBanner(): View? = bannerView

    override fun load(
        activity: Activity,
        flagNonPersonalized: Boolean?,
        listener: BannerListener,
        paidEventListener: AdsPaidEventListener
    ) {
        val adView = AdView(activity)
        adView.adListener = buildListener(listener)
        adView.adUnitId = configuration.slotId
        // A null customSize falls back to an anchored adaptive size computed from the screen
        // width.
        val size = configuration.customSize.toAdmob() ?: calculateAdaptiveBannerSize(activity)
        adView.setAdSize(size)
        adView.onPaidEventListener = OnPaidEventListener { value ->
            paidEventListener.onPaidEvent(
                PaidAdType.BANNER,
                value.toDomain()
            )
        }
        // Stored before the request is built, because the AppHarbr registration and the posted
        // loadAd both read it from the field.
        bannerView = adView

        val builder = AdRequest.Builder()
        // This bundle goes to AdMobAdapter and can carry both the npa key and the collapsible key.
        val bundle = Bundle(2)
        if (flagNonPersonalized == true) {
            // The same npa extras go to both custom-event banner adapters, and are also copied
            // into the bundle meant for AdMobAdapter.
            val bundleExtras = bundleOf("npa" to "1")
            bundle.putAll(bundleExtras)
            builder.addNetworkExtrasBundle(AdmobCustomEventBanner::class.java, bundleExtras)
            builder.addNetworkExtrasBundle(PremiumBannerAd::class.java, bundleExtras)
        }

        // A null or empty sub-partner id adds no Amazon request bundle.
        configuration.subPartnerId?.takeIf { it.isNotEmpty() }?.let {
            builder.addNetworkExtrasBundle(
                APSAdMobCustomEvent::class.java,
                DTBAdUtil.createAdMobBannerRequestBundle(it)
            )
        }

        AppLovinInitializer.muteAudio(builder)

        if (enableAppHarbr) {
            // Not null here, since it was assigned at the start of this call.
            AppHarbr.addBannerView(AdSdk.ADMOB, bannerView!!, ahListener)
        }
        if (enableCollapsibleBanners) {
            // Put into the bundle before that bundle is attached to the builder below.
            bundle.putString("collapsible", "top")
        }
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)

        // Load the ad on the main thread
        Handler(Looper.getMainLooper()).post {
            // Runs later; a destroy() queued before it nulls bannerView only if it still holds the
            // view that destroy() took, so the view of this load stays.
            bannerView!!.loadAd(builder.build())
        }
    }

    override fun destroy() {
        if (enableAppHarbr) {
            bannerView?.let { AppHarbr.removeBannerView(it) }
        }

        // Destroy the view on the main thread
        val view = bannerView
        // The view is captured now, so the posted block destroys the view present when destroy was
        // called, even if a later load has replaced the field.
        Handler(Looper.getMainLooper()).post {
            view?.destroy()
            if (bannerView === view) bannerView = null
        }
    }

    /**
     * Load failures are logged with their error, while the listener only learns that the load
     * failed.
     */
    private fun buildListener(listener: BannerListener) =
        object : AdListener() {
            override fun onAdLoaded() {
                listener.onLoadSuccess()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Timber.d("onAdFailedToLoad banner: $error")
                listener.onLoadError()
            }
        }
}
