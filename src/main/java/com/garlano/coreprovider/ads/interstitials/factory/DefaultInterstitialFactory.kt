/*
 * Builds an interstitial for a configuration nickname by looking up the matching configuration and
 * choosing the implementation from its network type.
 */
package com.garlano.coreprovider.ads.interstitials.factory

import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.interstitials.AdMobInterstitial
import com.garlano.coreprovider.ads.interstitials.InterstitialBase

/**
 * Assemble interstitials; Huawei ads aren't supported
 */
class DefaultInterstitialFactory(
    configurations: List<InterstitialAdsConfiguration>,
    defaultNetworksOrder: List<String>,
    private val enableAppHarbr: () -> Boolean
) : InterstitialFactory(configurations, defaultNetworksOrder) {

    override fun createInterstitial(nickname: String): InterstitialBase {
        // find returns the first match, so a duplicate nickname resolves to the earliest
        // configuration; no match throws.
        val config = configurations.find { it.nickname == nickname }
            ?: throw IllegalArgumentException("Unknown network '$nickname'")
        return when (config.type) {
            // enableAppHarbr is read at each creation, so a change to the flag applies to the next
            // interstitial built.
            AdSdkNetwork.ADMOB -> AdMobInterstitial(config, enableAppHarbr.invoke())
            AdSdkNetwork.HUAWEI -> throwNotSupported(config)
        }
    }
}
