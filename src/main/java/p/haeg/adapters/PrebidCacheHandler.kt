/*
 * Decides whether an ad belongs to a Prebid bid by comparing a cache id read from the ad's own
 * data with the ids kept in the Prebid data for the same network params, and on a match builds an
 * ad instance for the ad format. The rewarded config loaded at construction supplies the regexes
 * and lookup metadata. Native ads take the id from a Prebid native URL string, other formats from
 * the metadata extractor's string, and the last chosen id is kept in cacheId.
 */
package p.haeg.adapters

import android.util.ArrayMap
import com.appharbr.sdk.engine.adformat.AdFormat
import java.net.URLDecoder

/**
 * Matches the Prebid cache ids found in the ad data against the Prebid data of the ad
 * and creates the matching ad instance, using the config from [config].
 */
class PrebidCacheHandler(
    private val adNetworkParams: AdNetworkParams,
) : PrebidResolver {

    /**
     * Null when the registry has no ConfigProvider for the mediator and format; every use goes
     * through ?., so lookups then run without regexes or metadata.
     */
    private var config: AdConfig2? = null
    var cacheId: String? = null

    init {
        loadConfig()
    }

    override fun resolveBid(metaDataExtractor: AdData<*>?): AdInstance? {
        if (!isPrebidDataPresent()) return null

        val adData = getCacheValue(metaDataExtractor, "hb_cache_id")
        val adDataLocal = getCacheValue(metaDataExtractor, "hb_cache_id_local")

        // The local cache id wins over hb_cache_id when both are found.
        cacheId = adDataLocal ?: adData
        cacheId?.let {
            if (it.isNotBlank()) {
            }
        }

        val prebidData = getPrebidData()

        // The stored local id carries a "Prebid_" prefix that the ad's id lacks, so it is removed
        // first; "Prebid_42" compares as "42".
        val localId = (prebidData["hb_cache_id_local"] as? String)?.removePrefix("Prebid_") ?: ""
        val hbCacheId = prebidData["hb_cache_id"] ?: ""
        val uuid = prebidData["hb_uuid"] ?: ""

        // Any one of the three ids matching is enough; when cacheId is null none of them can
        // match, since missing ones default to "".
        if (localId == cacheId || hbCacheId == cacheId || uuid == cacheId) {
            // The instance is keyed by the hb_cache_id read from the ad when present, otherwise by
            // the chosen cacheId.
            return createAdInstance(adData ?: cacheId ?: "")
        }
        return null
    }

    fun isPrebidDataPresent(): Boolean {
        return PrebidDataHolder.getPrebidData(adNetworkParams) != null
    }

    fun loadConfig() {
        config = (AdConfigRegistry.findConfig(
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.adFormat
        ) as? ConfigProvider)?.getRewardedConfig()
    }

    /**
     * Example: "hb_cache_id_appnexus%3Dabc%26x%3D1" decodes to "hb_cache_id_appnexus=abc&x=1" and
     * yields "abc". With no "&", everything after the key is returned.
     */
    fun extractCacheIdFromUrl(shrunkData: String): String? {
        return try {
            val decoded = URLDecoder.decode(shrunkData, "UTF-8")
            val paramKey = "hb_cache_id_appnexus="
            // If the decoded text does not start with the key, removePrefix leaves it whole and
            // the split on "&" still applies.
            val stripped = decoded.removePrefix(paramKey)
            val ampIndex = stripped.indexOf("&")
            if (ampIndex >= 0) stripped.substring(0, ampIndex) else stripped
        } catch (e: Exception) {
            log(e)
            null
        }
    }

    fun findNativeCacheValue(key: String): String? {
        val value = findPrebidNativeString(key)
        if (value != null) {
            val shrunk = UrlDataParser.parse(key, value)
            // UrlDataParser may return null, in which case the raw URL string is searched.
            val shrunkData = shrunk ?: value
            // The first config regex with any match wins and its first match is returned; the
            // URL-parameter fallback runs only when no regex matches or there is no config.
            config?.nativeDetails?.forEach {
                val firstResult = Regex(it.reg).findAll(shrunkData).toList().firstOrNull()
                if (firstResult != null) {
                    return firstResult.value
                }
            }
            return extractCacheIdFromUrl(shrunkData)
        }
        return null
    }

    fun findPrebidNativeString(key: String): String? {
        // Of the lookup results, only the first whose object starts with "http" is used.
        return ValueLookup.getStringOrEmpty(
            AdMarkupKey.GAM_PREBID_NATIVE_STRING,
            adNetworkParams.adData,
            key,
            null,
            config?.adData?.md
        ).find { it.`object`.startsWith("http") }?.`object`
    }

    fun getCacheValue(metaDataExtractor: AdData<*>?, key: String): String? {
        // Native ads read the id from the Prebid native string; other formats parse the
        // extractor's data, which must be a String or the result is null.
        if (adNetworkParams.mediatorExtraData.adFormat == AdFormat.NATIVE) {
            return findNativeCacheValue(key)
        } else {
            return (metaDataExtractor?.data as? String)?.let {
                UrlDataParser.parse(
                    config?.nativeDetails,
                    it
                )
            }
        }
    }

    fun getPrebidData(): ArrayMap<*, *> {
        var result: ArrayMap<*, *> = ArrayMap<Any, Any>()

        PrebidDataHolder.getPrebidData(adNetworkParams)?.let {
            // Tries the three keys in this order and keeps the first map found; if none is found
            // the empty map stays, so resolveBid compares against "" defaults.
            result = findPrebidMap(it, "hb_cache_id_local")
                ?: findPrebidMap(it, "hb_cache_id")
                ?: findPrebidMap(it, "hb_uuid")
                ?: result
        }

        return result
    }

    fun findPrebidMap(prebidData: Any, key: String): ArrayMap<*, *>? {
        return (ValueLookup.getValue(
            AdMarkupKey.PREBID_OBJECT,
            prebidData,
            key,
            config?.genericDetails?.md
        )?.value) as? ArrayMap<*, *>
    }

    fun createAdInstance(prebidUUID: String): AdInstance? {
        // Formats other than these four yield null, so resolveBid returns null even when an id
        // matches.
        return when (adNetworkParams.mediatorExtraData.adFormat) {
            AdFormat.BANNER -> BannerAdInstance(prebidUUID)
            AdFormat.INTERSTITIAL -> InterstitialAdInstance(prebidUUID)
            AdFormat.REWARDED -> RewardedAdInstance(prebidUUID)
            AdFormat.NATIVE -> NativeAdInstance(NativeAdHelper(), prebidUUID)
            else -> {
                null
            }
        }
    }
}
