/*
 * Connects a Yandex banner ad to the base adapter: the companion builds Yandex banner params with
 * no player config provider, and init loads the Yandex banner config from the registry before
 * preparing bidding. Ad content comes from the metadata extractor's data and ad data from the
 * bidding's JSON object, while no native view is offered.
 */
package p.haeg.adapters

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import org.json.JSONObject

/**
 * Adapter for Yandex banner ads.
 *
 * Loads the Yandex banner config, sets up bidding and extracts the ad metadata.
 */
class YandexBannerAdapter(
    adNetworkParams: AdNetworkParams,
) : BaseAdapter(adNetworkParams, createParams(adNetworkParams)) {

    /**
     * Null when the registry entry for Yandex banners is missing or is not a YandexConfig.
     */
    private var yandexConfig: YandexConfig? = null

    init {
        loadYandexConfig()
        prepareBidding(adNetworkParams.adData, adNetworkParams.mediatorExtraData, null)
    }

    override fun release() {
        super.release()
        loadYandexConfig()
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        // isLoaded is set before the base handler runs.
        isLoaded = true
        super.onAdLoaded(adNetworkView)
    }

    override fun getAdContent(view: Any?, adContent: String): Any? {
        return params.metaDataExtractor?.data
    }

    override fun getNativeAdView(view: Any?): Any? {
        return null
    }

    override fun getAdData(data: Any): JSONObject? {
        // Null when bidding was never set up or its data is not a JSONObject; the data argument is
        // not read.
        return adapterBidding?.adData?.data as? JSONObject
    }

    fun loadYandexConfig() {
        yandexConfig = AdConfigRegistry.findConfig(
            AdSdk.YANDEX,
            AdFormat.BANNER
        ) as? YandexConfig
    }

    override fun setupBidding(adView: Any?, mediatorExtraData: VerificationMediatorData?) {
        // Both the view and the mediator data are needed; if either is null, adapterBidding is
        // left as it was.
        if (adView == null) return
        if (mediatorExtraData == null) return
        adapterBidding = YandexBidding(
            adView,
            AdFormat.BANNER,
            mediatorExtraData,
            params.metaDataExtractor as AdMetaDataExtractor<Any>
        )
    }

    companion object Factory {
        fun createParams(adNetworkParams: AdNetworkParams) = AdParamsHolder(
            AdParams(
                adNetworkParams.eventHandler,
                adNetworkParams.scope,
                AdSdk.YANDEX,
                emptyList(),
                AdFormat.BANNER,
                adNetworkParams.mediatorExtraData.mediatorSdk,
                adNetworkParams.mediatorExtraData.placement,
                null
            )
        )
    }
}
