/*
 * Keys compare by identity, since AdNetworkParams does not override equals. An entry can be
 * dropped once nothing else holds its key.
 */
package p.haeg.adapters

import java.util.Collections
import java.util.WeakHashMap

/**
 * Prebid's data for each ad (its bid targeting), set by the engine when a Prebid bid wins the ad.
 */
object PrebidDataHolder {
    private val data: MutableMap<AdNetworkParams, Any> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    fun setPrebidData(adNetworkParams: AdNetworkParams, prebidData: Any?) {
        // Null removes the entry, so an absent entry and a null entry read the same.
        if (prebidData == null) data.remove(adNetworkParams) else data[adNetworkParams] = prebidData
    }

    @JvmStatic
    fun getPrebidData(adNetworkParams: AdNetworkParams): Any? = data[adNetworkParams]
}
