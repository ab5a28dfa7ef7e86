/*
 * Adapts a Bigo ad object to the AdWrapper interface. Ad details such as placement, type and
 * source come from the supplied extractor, while unit IDs, container, size and mediator come from
 * MediatorExtraData. The ad is held only through a weak reference, so the wrapper does not keep it
 * alive.
 */
package p.haeg.adapters

import android.view.ViewGroup
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import java.lang.ref.WeakReference

internal class BigoAdWrapper(
    ad: Any, private val adFormat: AdFormat, private val mediatorExtraData: MediatorExtraData,
    private var extractor: AdExtractor<Any>
) :
    BaseAdWrapper(), AdWrapper {

    init {
        adReference = WeakReference(ad)
    }

    override fun getPlacementName(objectToSearch: Any?): String = extractor.getPlacementName()

    override fun requestLoad() = extractor.requestLoad()

    override fun getAdInfo(): AdInfo = extractor.getAdInfo()

    override fun getNetworkName(): String = extractor.getNetworkName()

    override fun getSdkType(): AdSdk = AdSdk.BIGO_ADS

    override fun getSdkVersion(): String = ""

    override fun getAdType(): AdType = extractor.getAdType()

    override fun getAdUnitId(): String = mediatorExtraData.adUnitId

    override fun getNetworkAdUnit(): String? = mediatorExtraData.networkAdUnit

    /**
     * Returns null unless the mediator's ad object is itself a ViewGroup.
     */
    override fun getAdContainer(): ViewGroup? =
        mediatorExtraData.adObject as? ViewGroup

    override fun getAdSource(): String = extractor.getAdSource()

    override fun getAdSize(): AdSize = mediatorExtraData.getAdSize(adFormat)

    override fun getMediatorSdk(): AdSdk = mediatorExtraData.mediatorSdk

    /**
     * Passes the weak reference, not the ad, to the extractor, and ignores the data argument. Once
     * releaseResources has nulled the reference, this does nothing.
     */
    override fun onAdLoaded(data: Any?) {
        adReference?.let {
            extractor.onAdLoaded(it)
        }
    }

    /**
     * Runs the base release first, then drops the ad reference, then releases the extra data and
     * the extractor.
     */
    override fun releaseResources() {
        super.releaseResources()
        adReference?.clear()
        adReference = null
        mediatorExtraData.releaseResources()
        extractor.releaseResources()
    }

    override fun getExtractor(): ExtractorHolder<Any> {
        return extractor
    }

}
