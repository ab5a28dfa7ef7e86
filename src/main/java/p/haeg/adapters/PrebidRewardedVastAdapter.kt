/*
 * Connects a Prebid rewarded VAST ad to the base ad adapter, with rewarded params and a player
 * config provider owned by Prebid built in the constructor call and bidding prepared at once. On
 * load and on display it pulls the WebView and the InterstitialVideo out of the network's view by
 * reflection, using keys from ReflectionIdParams and metadata from the rewarded config, and
 * forwards what it finds to the listeners. Rewarded and player config queries go to a VastHelper,
 * which is cleaned up on release.
 */
package p.haeg.adapters

import android.webkit.WebView
import com.appharbr.sdk.adapter.VerificationStatus
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.appharbr.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo

/**
 * Adapter for handling VAST rewarded ad markup within Prebid.
 *
 * Resolves ad configuration and initializes bidding if applicable.
 */
class PrebidRewardedVastAdapter(
    adNetworkParams: AdNetworkParams,
    private val reflectionIdParams: ReflectionIdParams
) : BaseAdAdapter(
    adNetworkParams,
    AdParamsHolder(
        AdParams(
            adNetworkParams.eventHandler,
            adNetworkParams.scope,
            AdSdk.PREBID,
            emptyList(),
            AdFormat.REWARDED,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.placement,
            PlayerConfigProvider(
                PlayerConfigParams(
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    AdFormat.REWARDED,
                    AdDataType.VAST,
                    adNetworkParams.scope,
                    reflectionIdParams.markupKey,
                    owner = PlayerConfigOwner.PREBID
                )
            )
        )
    )
), ConfigProvider {

    /**
     * Single source for getRewardedConfig and getPlayerConfig; cleared through cleanup when the
     * adapter is released.
     */
    private val vastHelper = VastHelper(adNetworkParams)

    init {
        prepareBidding(adNetworkParams.adData, adNetworkParams.mediatorExtraData, null)
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdLoaded(adNetworkView: Any?) {
        super.onAdLoaded(adNetworkView)
        // Without a rewarded config or its webViewDetails no WebView lookup is made; the base
        // onAdLoaded has already run either way.
        getRewardedConfig()?.webViewDetails?.let {
            val key = reflectionIdParams.webViewKey
            ReflectionHelper.invokeCallback(key, WebView::class.java, adNetworkView, it.vastMD) { view ->
                adAdapterListener.onWebView(view)
            }
        }
    }

    override fun setupBidding(adView: Any?, mediatorExtraData: VerificationMediatorData?) {
        // Bidding is created only when params carry in-app bidding data; otherwise adapterBidding
        // is set to null.
        adapterBidding = params.inAppBidding?.let { bidding ->
            PrebidBidding(bidding, SdkHelper(params), mediatorExtraData, AdMarkupType.REWARDED_AD_VAST)
        }
    }

    override fun getPlayerConfig(adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner): RefPlayerConfigBase? {
        return vastHelper.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun release() {
        // The base release runs before the helper is cleaned up.
        super.release()
        cleanup()
    }

    override fun getRewardedConfig(): AdConfig2? {
        return vastHelper.getRewardedConfig()
    }

    override fun onAdDisplayed(view: Any?) {
        // Network info is refreshed before the displayed event is sent.
        updateNetworkInfo(params.mediatorExtraData.networkInfo)
        adapterListener.onEvent(AdEventType.ON_AD_DISPLAYED, view)

        // The lookup that names InterstitialVideo runs only when ClassUtils reports that class as
        // available.
        if (ClassUtils.isAvailable("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")) {
            getRewardedConfig()?.adDetails?.let { details ->
                ReflectionHelper.invokeCallback(
                    reflectionIdParams.videoKey,
                    InterstitialVideo::class.java,
                    view,
                    details.vastMD
                ) { video ->
                    if (video != null) {
                        // Both events carry the same video object, player data first and then the
                        // dialog, and neither is sent when the lookup yields null.
                        adapterListener.onEvent(AdEventType.ON_AD_PLAYER_DATA_READY, video)
                        adapterListener.onEvent(AdEventType.ON_AD_DIALOG_DISPLAYED, video)
                    }
                }
            }
        }
    }

    fun cleanup() {
        vastHelper.cleanup()
    }
}
