// Stand-in for the verification engine's network-ad wrapper layer (not in the tree): what a wrapper of a network
// ad (BigoAdWrapper) extends and implements, and the extractor that reads the ad for it. Plain types.
package p.haeg.adapters

import android.view.ViewGroup
import com.appharbr.sdk.engine.AdSdk
import java.lang.ref.WeakReference

/** An ad's size in pixels. */
data class AdSize(val width: Int, val height: Int)

/** What the engine asks of a wrapped network ad. */
interface AdWrapper {
    fun getPlacementName(objectToSearch: Any?): String
    fun requestLoad()
    fun getAdInfo(): AdInfo
    fun getNetworkName(): String
    fun getSdkType(): AdSdk
    fun getSdkVersion(): String
    fun getAdType(): AdType
    fun getAdUnitId(): String
    fun getNetworkAdUnit(): String?
    fun getAdContainer(): ViewGroup?
    fun getAdSource(): String
    fun getAdSize(): AdSize
    fun getMediatorSdk(): AdSdk
    fun onAdLoaded(data: Any?)
    fun releaseResources()
    fun getExtractor(): ExtractorHolder<Any>
}

abstract class BaseAdWrapper {
    protected var adReference: WeakReference<Any>? = null

    open fun releaseResources() {}
}

/** Something that holds an extractor of T ads. */
interface ExtractorHolder<T>

/** Reads one network's ad: the engine's reflection-based reader. */
interface AdExtractor<T> : ExtractorHolder<T> {
    fun getPlacementName(): String
    fun requestLoad()
    fun getAdInfo(): AdInfo
    fun getNetworkName(): String
    fun getAdType(): AdType
    fun getAdSource(): String
    fun onAdLoaded(adReference: WeakReference<Any>)
    fun releaseResources()
}
