/*
 * Requests one AdMob native ad and delivers it through a Single as a filled NativeAdView. load
 * builds the request, registers a paid-event callback and emits either the built view or an error
 * from the load failure. buildView inflates the caller's layout into the NativeAdView and
 * registers each view the layout has with it before binding the ad. The two extension functions
 * decide whether the icon and media parts are shown.
 */
package com.garlano.coreprovider.ads.natives.admob

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.NativeAdRequest
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.toDomain
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

@Suppress("KDocMissingDocumentation")
internal fun NativeAd.hasIcon() = icon != null

/**
 * Media is shown when the ad has video or at least one image; a null mediaContent or
 * videoController counts as no video.
 */
@Suppress("KDocMissingDocumentation")
internal fun NativeAd.needsMediaView() =
    (mediaContent?.videoController?.hasVideoContent() == true || images.isNotEmpty())

/**
 * Loads one AdMob native ad and fills the given layout with it. AppHarbr does not watch native ads
 * here, so [enableAppHarbr] is not used by this request.
 */
class AdMobNativeAdRequest(
    private val configuration: SimpleAdsConfiguration,
    private val enableAppHarbr: Boolean
) : NativeAdRequest {

    override fun toString(): String = "AdMobNative(${configuration.nickname})"

    override fun load(
        context: Context,
        flagNonPersonalized: Boolean?,
        viewInflater: NativeAdViewInflater,
        paidEventListener: AdsPaidEventListener
    ): Single<View> = Single.create<View> { emitter ->
        val builder = AdRequest.Builder()
        // Only an explicit true asks for non-personalized ads.
        if (flagNonPersonalized == true) {
            // The npa extra travels in the AdMob adapter's network extras bundle.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundleOf("npa" to "1"))
        }
        // The loader is built and started inside the Single's subscribe function, so each
        // subscription sends a fresh request on the main thread.
        AdLoader.Builder(context, configuration.slotId)
            .forNativeAd { nativeAd ->
                nativeAd.setOnPaidEventListener { paidEventListener.onPaidEvent(PaidAdType.NATIVE, it.toDomain()) }
                // If the subscriber has already disposed, for example because firstElement in
                // NativeWrapper stopped, the ad is destroyed instead of building a view nobody
                // will show.
                if (emitter.isDisposed) {
                    nativeAd.destroy()
                } else {
                    emitter.onSuccess(buildView(context, nativeAd, viewInflater))
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // tryOnError drops the error when the Single is already disposed, instead of
                    // sending it to the global error handler.
                    emitter.tryOnError(RuntimeException("Native ad ${configuration.nickname} failed: ${loadAdError.code} ${loadAdError.message}"))
                }
            })
            .build()
            .loadAd(builder.build())
    }.subscribeOn(AndroidSchedulers.mainThread())

    /**
     * Inflates the layout inside a NativeAdView and fills the views the layout has; an ad without an
     * icon or without media hides those parts.
     */
    private fun buildView(context: Context, nativeAd: NativeAd, viewInflater: NativeAdViewInflater): View {
        val adView = NativeAdView(context)
        // Attaching to adView makes the layout its child, so the lookups search the whole
        // NativeAdView.
        val views = viewInflater.inflate(LayoutInflater.from(context), adView, true)

        views.headlineView?.let {
            it.text = nativeAd.headline
            adView.headlineView = it
        }
        // Only a TextView receives the text, but the view is registered whatever its type.
        views.callToActionView?.let {
            (it as? TextView)?.text = nativeAd.callToAction
            adView.callToActionView = it
        }
        views.priceView?.let {
            it.text = nativeAd.price
            // A null or empty price hides the view, which is still registered.
            it.visibility = if (nativeAd.price.isNullOrEmpty()) View.GONE else View.VISIBLE
            adView.priceView = it
        }
        // Without an icon the whole frame is hidden; with an icon but no iconView in the layout,
        // nothing is registered.
        if (nativeAd.hasIcon()) {
            views.iconView?.let {
                it.setImageDrawable(nativeAd.icon?.drawable)
                adView.iconView = it
            }
        } else {
            views.iconFrame?.visibility = View.GONE
        }
        views.mediaViewContainer?.let { container ->
            if (nativeAd.needsMediaView()) {
                // A new MediaView is created for each ad and fills the container; with neither
                // video nor images the container is hidden.
                val mediaView = MediaView(context)
                mediaView.setMediaContent(nativeAd.mediaContent)
                container.addView(mediaView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                adView.mediaView = mediaView
            } else {
                container.visibility = View.GONE
            }
        }
        // The ad is bound last, after every asset view has been assigned to adView.
        adView.setNativeAd(nativeAd)
        return adView
    }
}
