// Stand-in for the verification engine's mediation-adapter layer (not in the tree): the base of an adapter that
// takes in a mediated network ad (MyTargetNativeAdapter), the factory that completes an ad's network params, and
// the result the adapter gives. onAdLoaded is the engine's call: the ad is processed, and a result is made
// unless processing was skipped.
package p.haeg.adapters

import com.appharbr.sdk.engine.AdSdk
import org.json.JSONObject

/** The mediator an adapter works under, and its ad unit. */
class MediationParams(val mediatorSdk: AdSdk, val adUnitId: String)

/** The network side of an ad's params: its data and the network's format. */
class NetworkData(val adData: Any?, val format: NetworkFormat)

/** A network as the engine names it in results. */
class NetworkFormat(private val adSdk: AdSdk) {
    fun getGenericSdkValue(): String = adSdk.getName()
}

/** What an adapter reports of one ad: its source network and the network's generic name. */
class AdResult(val adSource: String, val sdkValue: String)

object AdNetworkParamsFactory {
    /** Adds the network data of a known ad source; params whose source the engine does not know give null. */
    fun create(params: AdNetworkParams?): AdNetworkParams? {
        val extra = params?.mediatorExtraData ?: return null
        val sdk = AdSdk.values().firstOrNull { it != AdSdk.NONE && extra.adSource.lowercase().contains(it.getName()) }
            ?: return null
        params.networkData = NetworkData(params.adData, NetworkFormat(sdk))
        return params
    }
}

abstract class BaseMediationAdapter<T>(val mediationParams: MediationParams, extractor: Any?) {
    var adNetworkParams: AdNetworkParams? = null
    var adData: Any? = null
    var format: NetworkFormat = NetworkFormat(mediationParams.mediatorSdk)

    abstract fun getAdView(): Any?
    abstract fun processAd(nativeAd: T)
    abstract fun createAdResult(nativeAd: T, extractedData: JSONObject?): AdResult

    fun onAdLoaded(ad: T): AdResult? {
        processAd(ad)
        if (shouldSkipProcessing(adNetworkParams, "onAdLoaded")) return null
        return createAdResult(ad, adData as? JSONObject)
    }

    fun createAdNetworkParams(ad: T, extraData: MediatorExtraData, tag: String): AdNetworkParams {
        extraData.adUnitId = mediationParams.adUnitId
        return AdNetworkParams(extraData, ad)
    }

    fun shouldSkipProcessing(params: AdNetworkParams?, tag: String): Boolean = params?.networkData == null
}
