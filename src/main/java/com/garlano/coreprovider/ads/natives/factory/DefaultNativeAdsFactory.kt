/*
 * Turns a configuration nickname into a native ad request by dispatching on the configuration's
 * network type. AdMob configurations become AdMob requests, and Huawei configurations are
 * rejected.
 */
package com.garlano.coreprovider.ads.natives.factory

import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.natives.NativeAdRequest
import com.garlano.coreprovider.ads.natives.admob.AdMobNativeAdRequest

class DefaultNativeAdsFactory(
    configurations: List<SimpleAdsConfiguration>,
    defaultNetworksOrder: List<String>,
    private val enableAppHarbr: () -> Boolean
) : NativeAdsFactory(configurations, defaultNetworksOrder) {

    override fun createNative(nickname: String): NativeAdRequest {
        // With duplicate nicknames the first match wins. An unknown nickname throws the
        // IllegalArgumentException declared by the base class.
        val config = configurations.find { it.nickname == nickname } ?: throw IllegalArgumentException("Unknown network '$nickname'")

        return when (config.type) {
            // The lambda is evaluated on each call, so a change to it affects only requests
            // created afterwards.
            AdSdkNetwork.ADMOB -> AdMobNativeAdRequest(config, enableAppHarbr())
            AdSdkNetwork.HUAWEI -> throwNotSupported(config)
        }
    }
}
