/*
 * Turns a loaded myTarget native ad into network parameters through AdNetworkParamsFactory and
 * keeps its ad data and format. createAdResult later reads the format that processAd stored.
 */
package p.haeg.adapters

import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.my.target.nativeads.NativeAd
import org.json.JSONObject

internal class MyTargetNativeAdapter(mediationParams: MediationParams) :
    BaseMediationAdapter<NativeAd>(mediationParams, null) {

    override fun getAdView(): Any? = null

    override fun processAd(nativeAd: NativeAd) {
        val extraData =
            MediatorExtraData(AdSdk.MYTARGET, nativeAd, AdFormat.NATIVE, getAdSource(nativeAd))
        extraData.setAdSource(getAdSource(nativeAd))

        val dataFactory = AdNetworkParamsFactory
        adNetworkParams = dataFactory.create(
            createAdNetworkParams(
                nativeAd,
                extraData, "MyTargetMediationAdapter"
            )
        )

        // Stop here when the created parameters cannot be used.
        if (shouldSkipProcessing(adNetworkParams, "MyTargetMediationAdapter")) {
            // When processing is skipped, adData and format keep whatever values they held before.
            return
        }
        adNetworkParams?.networkData?.let {
            adData = it.adData
            format = it.format
        }
    }

    override fun createAdResult(nativeAd: NativeAd, extractedData: JSONObject?): AdResult {
        val sdkValue =
            format.getGenericSdkValue()
        return AdResult(getAdSource(nativeAd), sdkValue)
    }

    private fun getAdSource(nativeAd: NativeAd?): String {
        // A null ad or a null source becomes an empty string.
        return nativeAd?.adSource ?: ""
    }
}
