package p.haeg.adapters

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat

/**
 * The mediation side of an ad: the mediator SDK that served it, its ad object and format, and the ad
 * source (network) name the mediator gave.
 */
class MediatorExtraData(val mediatorSdk: AdSdk, val adObject: Any?, val adFormat: AdFormat, var adSource: String)
