// Stand-in for the verification engine's ad-handler layer (not in the tree): what an ad handler (ChartboostAdapter)
// extends and reads - the ad's info, its network SDK's adapter and the activity in front. Plain holders of the
// values the engine gives them.
package p.haeg.adapters

import android.app.Activity
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

enum class AdType { UNKNOWN, DISPLAY, VIDEO }

class AdFormatInfo(val adFormat: AdFormat, val name: String?)

/** One ad as the engine sees it; adSdkSource is the network that served it through the mediator adSdk. */
open class AdInfo(val adSdk: AdSdk, ad: Any?, val adFormat: AdFormat, val adUnitId: String) {
    private val adRef = WeakReference(ad)
    var adSdkSource: AdSdk = adSdk
    var adFormatName: String? = adFormat.name.lowercase()
    /** Ad ids found for the ad, by the SDK that gave them. */
    val adIds = ConcurrentHashMap<AdSdk, String>()

    fun getAdFormatInfo(adFormat: AdFormat) = AdFormatInfo(adFormat, adFormatName)
    fun findAdId(source: AdSdk, sdk: AdSdk): String? = adIds[source] ?: adIds[sdk]
    fun release() {
        adRef.clear()
        adIds.clear()
    }
}

/** Hears an ad's events. */
fun interface AdStateListener {
    fun onEvent(event: AdEventType, data: Any?)
}

enum class AdEventType { ON_AD_DISPLAYED, ON_AD_ACTIVITY_DISPLAYED, ON_AD_PLAYER_DATA_READY, ON_AD_DIALOG_DISPLAYED, ON_AD_WEB_VIEW_READY }

/** The engine's reader of one network SDK's ad. */
interface SdkAdapter<T> {
    fun releaseResources()
}

/** Reads a Chartboost ad: its location (placement), ids, label, type and SDK version. */
open class ChartboostSdkAdapter(
    private val location: String?,
    private val adId: String,
    private val adType: AdType = AdType.UNKNOWN,
    private val adLabel: String? = null,
    private val adVersion: String? = null
) : SdkAdapter<Activity> {
    var activityReference: WeakReference<Any>? = null

    fun getAdPlacement(): String? = location
    fun getAdId(): String = adId
    fun getAdType(): AdType = adType
    fun getAdLabel(): String? = adLabel
    fun getAdVersion(): String? = adVersion
    fun onAdShown() {}

    override fun releaseResources() {
        activityReference?.clear()
        activityReference = null
    }
}

interface AdDetailsProvider {
    fun onAdLoaded(canvas: Any?)
    fun getListener(): AdStateListener?
    fun getAdPlacement(): String?
    fun onAdShown()
    fun releaseResources()
    fun getAdapter(): SdkAdapter<*>?
    fun getAdLabel(): String?
    fun getAdSdk(): AdSdk
    fun getAdSdkSource(): AdSdk
    fun getAdType(): AdType
    fun getAdUnitId(): String
    fun getAdFormatInfo(): AdFormatInfo
    fun getAdFormatName(): String?
    fun getAdVersion(): String?
    fun resolveAdId(ad: Any?): String
}

abstract class BaseAdHandler {
    protected var adReference: WeakReference<Any>? = null

    fun getActivity(): Activity? = CurrentActivity.get()

    open fun releaseResources() {
        adReference?.clear()
        adReference = null
    }
}

/** The activity in front, as the engine last saw it (held weakly). */
object CurrentActivity {
    @Volatile
    private var ref: WeakReference<Activity>? = null

    @JvmStatic
    fun get(): Activity? = ref?.get()

    @JvmStatic
    fun set(activity: Activity?) {
        ref = activity?.let { WeakReference(it) }
    }
}
