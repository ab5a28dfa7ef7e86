/*
 * Adapters read adObject and adUnitId straight from the wrapped MediatorExtraData. Once that
 * data's releaseResources runs, adObject reads null and every new adRef wraps null.
 */
package p.haeg.adapters

import kotlinx.coroutines.CoroutineScope

/**
 * What the engine knows of one network ad: the mediator's data and the ad's own data object, and what
 * the engine adds for the ad's adapter - its network data, event handler and scope, in-app bid, the data
 * its extractor found, and the host's request.
 */
class AdNetworkParams(val mediatorExtraData: MediatorExtraData, val adData: Any?) {
    var networkData: NetworkData? = null
    var eventHandler: AdStateListener? = null
    /**
     * Defaults to the one scope that all adapters share, so cancelling it cancels every adapter's
     * jobs.
     */
    var scope: CoroutineScope = CoroutineScopeProvider.coroutineScope()
    var inAppBidding: Any? = null
    var metaDataExtractor: AdMetaDataExtractor<*>? = null
    var requestConfig: RequestConfig = RequestConfig()

    val adObject: Any?
        get() = mediatorExtraData.adObject
    val adUnitId: String
        get() = mediatorExtraData.adUnitId
    val adRef: AdRef
        get() = AdRef(adObject, requestConfig.playerData)
}
