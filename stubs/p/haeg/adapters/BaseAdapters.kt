// Stand-in for the verification engine's adapter base layer (not in the tree): what the adapters of a network ad
// (InterstitialAdapter, YandexBannerAdapter, PrebidRewardedVastAdapter) extend, the params and configs they are
// made with, and the helpers they call (polling for an activity, finding a view, attaching to a player).
// The engine's calls are initialize (at creation), onAdLoaded, onAdShown and onAdDisplayed; a loaded ad is set up
// with its source and its bidding prepared.
package p.haeg.adapters

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.appharbr.sdk.adapter.VerificationStatus
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.appharbr.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

enum class DataFormat { JSON }

enum class AdDataType { VAST }

/** The player an ad plays in, and the id of the ad's play event. */
class PlayerData(val player: Any?, val eventId: Long?)

/** What the host asked for: the ad's player and format data. */
class RequestConfig(val playerData: PlayerData = PlayerData(null, null), val formatData: Any? = null)

/** The ad an adapter watches, with its player. */
class AdRef(val ad: Any?, val playerData: PlayerData)

class AdRequestConfig(
    val adSdk: AdSdk, val adFormat: AdFormat, val dataFormat: DataFormat, val adUnitId: String?, val markupKey: AdMarkupKey,
    val workDispatcher: CoroutineDispatcher, val mainDispatcher: CoroutineDispatcher, val name: String,
    val owner: PlayerConfigOwner, val extra: Any?
)

interface AudioTrackRequest {
    val config: AdRequestConfig
}

class AudioTrackRequestImpl(override val config: AdRequestConfig) : AudioTrackRequest

class PlayerConfigParams(
    val mediatorSdk: AdSdk, val adFormat: AdFormat, val adDataType: AdDataType, val scope: CoroutineScope,
    val markupKey: AdMarkupKey?, val owner: PlayerConfigOwner
)

class PlayerConfigProvider(val params: PlayerConfigParams)

/** What an adapter is about: the ad's sdk and format, its placement and player. */
class AdParams private constructor(
    val adSdk: AdSdk, val adFormat: AdFormat, val placementId: String?, val playerData: PlayerData?,
    val fullscreenActivityNames: List<String>
) {
    constructor(
        adObject: Any?, adUnitId: String?, adSdk: AdSdk, activityNames: List<String>, adFormat: AdFormat,
        playerData: PlayerData?, formatData: Any?, audioTrackRequest: AudioTrackRequest?
    ) : this(adSdk, adFormat, adUnitId, playerData, activityNames)

    constructor(
        eventHandler: AdStateListener?, scope: CoroutineScope, adSdk: AdSdk, activityNames: List<String>, adFormat: AdFormat,
        mediatorSdk: AdSdk, placement: String?, playerConfigProvider: PlayerConfigProvider?
    ) : this(adSdk, adFormat, placement, null, activityNames)
}

class AdParamsHolder(val adParams: AdParams) {
    /** The ad's data, once the engine has it. */
    var adData: AdData<*>? = null

    fun getPlacementId(): String? = adParams.placementId
    fun getPlayerData(): PlayerData? = adParams.playerData
}

/** An ad's data as the engine cached it. */
open class AdPayload(data: Any?) : AdData<Any>(data)

/** Hands an ad's cached data on, and the activity it showed in. */
class AdCallback(val ad: Any?, val adSource: AdSource?, val markupType: AdMarkupType?, private val payload: AdPayload?) {
    var activity: Activity? = null
        private set

    fun getData(): AdData<*>? = payload
    fun onActivity(activity: Activity) {
        this.activity = activity
    }
}

class TrackingEvent(
    val placementId: String?, val markupKey: AdMarkupKey, val view: Any?, val md: Int, val adSource: AdSource?,
    val adapter: Class<*>, val eventName: String, val extra: Any?
)

class DelaySettings(val initialDelayMS: Long = 500, val timeoutMS: Long = 5000, val delayMultiplayer: Double = 1.5)

class MarkupSettings(val jsonMD: Int? = 3)

class FormatConfig(val playerViewPackageKeys: List<String> = emptyList())

/** An ad network's config for one format, as the engine registers it. */
class AdConfig(
    val delay: DelaySettings = DelaySettings(), val playerSettings: Any? = null, val markup: MarkupSettings = MarkupSettings(),
    private val formatConfigs: Map<DataFormat, FormatConfig> = emptyMap()
) {
    fun getConfigFor(dataFormat: DataFormat): FormatConfig = formatConfigs[dataFormat] ?: FormatConfig()
}

/** The Yandex config of one format. */
class YandexConfig(obj: JSONObject?, adFormat: String) : AdNetworkConfig(obj, adFormat)

/** An adapter's attachment to the ad's player, with the settings it was given. */
class AdPlayerHelper(val playerData: PlayerData?) {
    var settings: Any? = null
        private set

    fun attach(settings: Any?, playerData: PlayerData?) {
        this.settings = settings
    }
}

class DelayConfig(
    val initialDelayMs: Long, val timeoutMs: Long, val multiplier: Double, val placementId: String?, val tag: String, val name: String
)

/** Tries probe after the config's delay, growing the delay each time, until it yields something or time runs out. */
class DelayScheduler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun schedule(config: DelayConfig, probe: () -> Any?, onFound: (Any?) -> Unit) {
        val end = SystemClock.uptimeMillis() + config.timeoutMs
        fun attempt(delay: Long) {
            handler.postDelayed({
                val found = probe()
                val next = (delay * config.multiplier).toLong()
                if (found != null) onFound(found) else if (SystemClock.uptimeMillis() + next <= end) attempt(next)
            }, delay)
        }
        attempt(config.initialDelayMs)
    }

    companion object {
        @JvmField
        val delayed = DelayScheduler()
    }
}

object ViewFinder {
    /** The first view in the activity whose class lies in one of the packages. */
    @JvmStatic
    fun findView(activity: Activity, packageKeys: Array<String>): View? {
        val queue = ArrayDeque<View>(listOfNotNull(activity.window?.decorView))
        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()
            if (packageKeys.any { view.javaClass.name.startsWith(it) }) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) queue.add(view.getChildAt(i))
        }
        return null
    }
}

abstract class BaseAdapter(@JvmField protected val params: AdNetworkParams, private val paramsHolder: AdParamsHolder) {
    @JvmField
    protected var adSource: AdSource = AdSource(
        params.mediatorExtraData.mediatorSdk, params.adObject, params.adUnitId, params.mediatorExtraData.adSource
    )

    @JvmField
    protected var adCallback: AdCallback = AdCallback(params.adObject, adSource, null, null)
    protected var isLoaded = false
    protected var adapterBidding: AdapterBidding? = null
    private var adRef: AdRef = params.adRef

    /** Play events reported for the ad. */
    val reportedEvents = CopyOnWriteArrayList<Long?>()

    fun initialize(adRef: AdRef, requestConfig: RequestConfig, extra: Any?) {
        this.adRef = adRef
    }

    fun getHolder(): AdParamsHolder = paramsHolder
    fun getAdRef(): AdRef = adRef
    fun getAdCache(): AdCache = adSource.getAdCache(paramsHolder.adParams.adFormat)
    fun getListener(): AdStateListener = params.eventHandler ?: AdStateListener { _, _ -> }
    fun reportAdEvent(eventId: Long?) {
        reportedEvents += eventId
    }

    /** Full-screen handling needs one of the ad's full-screen activities in the app. */
    fun isFullscreenAllowed(activityNames: List<String>): Boolean = activityNames.any { ClassUtils.isAvailable(it) }

    fun prepareBidding(adData: Any?, mediatorExtraData: VerificationMediatorData?, adView: Any?) {
        setupBidding(adView, mediatorExtraData)
    }

    open fun setupBidding(adView: Any?, mediatorExtraData: VerificationMediatorData?) {}

    open fun onAdLoaded(adNetworkView: Any?) {
        isLoaded = true
        setup(adNetworkView, adSource)
        prepareBidding(params.adData, params.mediatorExtraData, adNetworkView)
    }

    open fun setup(ad: Any?, adSource: AdSource) {}
    open fun onAdShown(nativeView: Any?) {}
    open fun sendImpression() {}
    open fun getAdJson(ad: Any): JSONObject? = null
    open fun getExtraData(trackableView: Any?): Any? = null
    open fun trackEvent(extraData: Any?, eventName: String?): Any? = extraData
    open fun getAdContent(view: Any?, adContent: String): Any? = null
    open fun getNativeAdView(view: Any?): Any? = null
    open fun getAdData(data: Any): JSONObject? = null

    open fun release() {
        adapterBidding = null
        adSource.release()
    }
}

/** Tells of the ad's web view. */
class AdAdapterListener(private val listener: () -> AdStateListener) {
    fun onWebView(view: WebView?) = listener().onEvent(AdEventType.ON_AD_WEB_VIEW_READY, view)
}

abstract class BaseAdAdapter(params: AdNetworkParams, holder: AdParamsHolder) : BaseAdapter(params, holder) {
    protected val adapterListener: AdStateListener
        get() = getListener()
    protected val adAdapterListener = AdAdapterListener { getListener() }
    var networkInfo: Any? = null
        private set

    open fun getVerificationStatus(): VerificationStatus = VerificationStatus.WAIT
    open fun getPlayerConfig(adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner): RefPlayerConfigBase? = null
    open fun onAdDisplayed(view: Any?) {}
    fun updateNetworkInfo(networkInfo: Any?) {
        this.networkInfo = networkInfo
    }
}

/** The names under which an adapter's reflection finds an ad's markup, web view and video. */
class ReflectionIdParams(val markupKey: AdMarkupKey?, val webViewKey: String, val videoKey: String)

/** Looks through obj's fields, md levels deep, for a cls value (under the field name key, if one is given). */
object ReflectionHelper {
    fun <T> invokeCallback(key: String, cls: Class<T>, obj: Any?, md: Int, callback: (T?) -> Unit) {
        callback(find(key, cls, obj, md, HashSet()))
    }

    private fun <T> find(key: String, cls: Class<T>, obj: Any?, md: Int, seen: MutableSet<Any>): T? {
        if (obj == null || md < 0 || !seen.add(obj)) return null
        if (cls.isInstance(obj)) return cls.cast(obj)
        var c: Class<*>? = obj.javaClass
        val values = ArrayList<Pair<String, Any?>>()
        while (c != null && c != Any::class.java) {
            c.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }.forEach {
                runCatching { it.isAccessible = true; values += it.name to it.get(obj) }
            }
            c = c.superclass
        }
        values.firstOrNull { (name, v) -> name == key && cls.isInstance(v) }?.let { return cls.cast(it.second) }
        if (md == 0) return null
        return values.firstNotNullOfOrNull { find(key, cls, it.second, md - 1, seen) }
    }
}

/** The VAST side of a Prebid ad: its rewarded config from the registry. */
class VastHelper(private val params: AdNetworkParams) {
    private var config: AdConfig2? = null

    fun getRewardedConfig(): AdConfig2? = config ?: (AdConfigRegistry.findConfig(
        params.mediatorExtraData.mediatorSdk, params.mediatorExtraData.adFormat
    ) as? ConfigProvider)?.getRewardedConfig().also { config = it }

    /** The stand-in holds no player configs. */
    fun getPlayerConfig(adDataType: AdDataType, owner: PlayerConfigOwner): RefPlayerConfigBase? = null

    fun cleanup() {
        config = null
    }
}
