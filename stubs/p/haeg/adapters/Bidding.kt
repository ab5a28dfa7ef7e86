// Stand-in for the verification engine's bidding layer (not in the tree): the mediator data bidding reads, the
// data an ad's metadata extractor found, and the bidding of Prebid and Yandex ads that carries the ad's data.
package p.haeg.adapters

import com.appharbr.sdk.engine.adformat.AdFormat

interface VerificationMediatorData

/** The data the engine's extractor found in an ad (its JSON, markup). */
open class AdMetaDataExtractor<T>(data: T?) : AdData<T>(data)

abstract class AdapterBidding {
    abstract val adData: AdData<*>?
}

/** The engine's view of the SDK an adapter's params came from. */
class SdkHelper(val params: AdNetworkParams)

/** A Prebid in-app bid: its data is the bid. */
class PrebidBidding(
    bidding: Any, val sdkHelper: SdkHelper, val mediatorData: VerificationMediatorData?, val markupType: AdMarkupType
) : AdapterBidding() {
    override val adData: AdData<*> = AdData(bidding)
}

/** A Yandex bid on a banner view: its data is what the extractor found in the ad. */
class YandexBidding(
    val adView: Any, val adFormat: AdFormat, val mediatorData: VerificationMediatorData,
    extractor: AdMetaDataExtractor<Any>
) : AdapterBidding() {
    override val adData: AdData<*> = extractor
}
