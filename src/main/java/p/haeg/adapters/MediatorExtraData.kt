/*
 * adObject changes only through releaseResources, and adSource only through setAdSource, since
 * both setters are private. adUnitId, networkAdUnit, placement and networkInfo stay writable by
 * any caller after construction.
 */
package p.haeg.adapters

import android.view.View
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat

/**
 * The mediation side of an ad: the mediator SDK that served it, its ad object and format, and the ad
 * source (network) name the mediator gave; with the ad unit ids, placement and network info the mediator
 * reported, when it did.
 */
class MediatorExtraData(val mediatorSdk: AdSdk, adObject: Any?, val adFormat: AdFormat, adSource: String) :
    VerificationMediatorData {
    var adObject: Any? = adObject
        private set
    var adSource: String = adSource
        private set
    /**
     * Empty until a caller sets it, and never null.
     */
    var adUnitId: String = ""
    var networkAdUnit: String? = null
    var placement: String? = null
    var networkInfo: Any? = null

    fun setAdSource(adSource: String) {
        this.adSource = adSource
    }

    /** The size of the ad's view once laid out; 0x0 for an ad that is no view (full-screen formats). */
    fun getAdSize(adFormat: AdFormat): AdSize =
        (adObject as? View)?.let { AdSize(it.width, it.height) } ?: AdSize(0, 0)

    /**
     * Afterwards getAdSize gives 0x0 and AdNetworkParams.adObject reads null. adUnitId, adSource
     * and the other ids are kept.
     */
    fun releaseResources() {
        adObject = null
        networkInfo = null
    }
}
