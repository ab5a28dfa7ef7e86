// Stand-in for the verification engine's ad-holder layer (not in the tree): what the holders of a network ad
// (BannerAdapter, RewardedAdapter, FacebookInterstitialAdapter) extend and read - the ad's source as the mediator
// gave it, the per-format cache of what was tracked, and the helpers that hold an ad's markup. Plain holders.
package p.haeg.adapters

import android.app.Activity
import android.view.ViewGroup
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class AdMarkupType { INTERSTITIAL_AD_JSON, REWARDED_AD_VAST }

/** What the engine tracked for ads of one format. */
class AdCache(val adFormat: AdFormat) {
    val events = CopyOnWriteArrayList<Any>()

    fun track(event: Any) {
        events += event
    }
}

/** An ad as the mediator sdk gave it: its ad object (weakly), ad unit, source reference and placements by network. */
open class AdSource(private val sdk: AdSdk, adObject: Any?, val adUnitId: String, val sourceRef: String?) {
    private val adRef = WeakReference(adObject)
    private val caches = ConcurrentHashMap<AdFormat, AdCache>()
    val placements = ConcurrentHashMap<AdSdk, String>()

    fun getSdk(): AdSdk = sdk
    fun getAdObject(): Any? = adRef.get()
    fun getAdCache(adFormat: AdFormat): AdCache = caches.getOrPut(adFormat) { AdCache(adFormat) }
    fun getPlacementFor(mediatorSdk: AdSdk, adSdk: AdSdk): String? = if (mediatorSdk == sdk) placements[adSdk] else null
    fun release() {
        adRef.clear()
    }
}

/** How the engine looks into a banner's views. */
class ViewConfig

abstract class BaseBannerAdapter {
    abstract fun onActivityReady(activity: Activity)
    abstract fun getAdSdk(): AdSdk
    abstract fun getAdData(): AdData<*>?
    abstract fun getAdUnitId(): String
    abstract fun getSourceRef(): String?
    abstract fun getViewGroup(): ViewGroup?
    abstract fun getAdCache(): AdCache
    abstract fun getSdk(): AdSdk
    abstract fun releaseResources()
    abstract fun onPause()
    abstract fun getPlacementId(): String?
    abstract fun getAdPayload(): String?
    abstract fun onClose()
    abstract fun getPlacement(ad: Any?): String?
    abstract fun onAdLoaded(ad: Any?)
}

interface AdAdapter {
    fun getPlacement(ad: Any?): String?
    fun onPause()
    fun getAdMarkupType(): AdMarkupType?
    fun getPlacementId(): String?
    fun getAdSdk(): AdSdk
    fun getAdPayload(): String?
    fun getAdType(): AdType
    fun getAdUnitId(): String
    fun getSourceRef(): String?
    fun getSourceId(): String?
    fun getAdCache(): AdCache
    fun getSdk(): AdSdk
    fun onAdLoaded(ad: Any?)
    fun releaseResources()
    fun getAdData(): AdData<*>?
}

abstract class BaseAdHolder {
    private var adRef: WeakReference<Any>? = null

    fun setAdRef(ref: WeakReference<Any>) {
        adRef = ref
    }

    fun getAdRef(): Any? = adRef?.get()

    open fun releaseResources() {
        adRef?.clear()
        adRef = null
    }
}

/** A network ad's data as its provider gives it: id, placement, type and markup (the data). */
open class AdProvider(private val providerId: String?, private val placement: String, private val adType: AdType, markup: String?) :
    AdData<String>(markup) {
    var attached: WeakReference<Any>? = null
        private set

    fun getProviderId(): String? = providerId
    fun getPlacement(): String = placement
    fun getAdType(): AdType = adType
    fun getAdPayload(): String? = data
    fun attach(ref: WeakReference<Any>) {
        attached = ref
    }

    fun release() {
        attached = null
    }
}

/** Holds what the engine found of an ad of sdk/adFormat under markupKey: its markup, placement and type. */
open class AdHelper(val sdk: AdSdk, val adFormat: AdFormat, val markupKey: AdMarkupKey) : AdData<String>(null) {
    var markup: String? = null
    var placement: String? = null
    var adType: AdType = AdType.UNKNOWN
    var attached: WeakReference<Any>? = null
        private set

    fun attach(ref: WeakReference<Any>) {
        attached = ref
    }

    fun release() {
        attached = null
    }

    fun clear() {
        release()
        markup = null
        placement = null
    }
}
