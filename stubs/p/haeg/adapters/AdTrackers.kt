// Stand-in for the verification engine's trackers and verifier (not in the tree): the tracker that watches one
// loaded ad, its factory (an ad whose network the engine does not know gets none), the verifier that hears of
// unverified and shown ads, the reader of an AdMob response, and the runner of the engine's tasks. They record
// what they are told.
package p.haeg.adapters

import android.os.Handler
import android.os.Looper
import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.appharbr.sdk.engine.listeners.AHListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.CopyOnWriteArrayList

class TrackerParams(val ad: Any?, val adInfo: AdInfo, val adSdk: AdSdk, val mediationClassName: String?)

class AdTracker(val params: TrackerParams) {
    val events = CopyOnWriteArrayList<String>()

    fun onAdLoaded(ad: Any?) {
        events += "loaded"
    }

    fun onAdShown(ad: Any?) {
        events += "shown"
    }

    fun release() {
        events += "released"
    }
}

object AdTrackerFactory {
    fun create(params: TrackerParams): AdTracker? = if (params.adSdk == AdSdk.NONE) null else AdTracker(params)
}

class AdVerifier {
    val unverified = CopyOnWriteArrayList<DirectMediationAdNotVerifyReason>()
    var shownCount = 0
        private set

    fun reportUnverifiedAd(
        ad: Any?, adFormat: AdFormat, adSdk: AdSdk, adUnitId: String?,
        reason: DirectMediationAdNotVerifyReason, extra: Any?, listener: AHListener?
    ) {
        unverified += reason
    }

    fun onAdShown() {
        shownCount++
    }
}

object AdMobResponseParser {
    /** The response id is the ad's AdMob id. */
    @JvmStatic
    fun applyResponseInfo(responseInfo: ResponseInfo?, adInfo: AdInfo) {
        responseInfo?.responseId?.let { adInfo.adIds[AdSdk.ADMOB] = it }
    }

    /** The network that served the ad is the one whose name the mediation adapter's class name holds. */
    @JvmStatic
    fun applyAdInfo(ad: InterstitialAd?, adInfo: AdInfo, mediationClassName: String?) {
        val name = mediationClassName?.lowercase() ?: return
        adInfo.adSdkSource = AdSdk.values().firstOrNull { it != AdSdk.NONE && name.contains(it.name.lowercase()) } ?: AdSdk.NONE
    }
}

/** Runs the engine's work on the main thread, after the callback that asked for it. */
object TaskRunner {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun run(task: Runnable) {
        handler.post(task)
    }
}
