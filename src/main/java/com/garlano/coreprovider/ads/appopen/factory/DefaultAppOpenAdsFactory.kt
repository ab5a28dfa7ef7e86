/*
 * Builds a factory around exactly one configuration, whose nickname is also the whole default
 * order. create throws IllegalArgumentException for any other nickname, builds an AdMob app-open
 * ad for ADMOB, and rejects HUAWEI through throwNotSupported.
 */
package com.garlano.coreprovider.ads.appopen.factory

import com.garlano.coreprovider.ads.appopen.AdMobAppOpenAd
import com.garlano.coreprovider.ads.appopen.AppOpenAdBase
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration

class DefaultAppOpenAdsFactory(configuration: SimpleAdsConfiguration) :
    AppOpenAdsFactory(listOf(configuration), listOf(configuration.nickname)) {
    override fun create(nickname: String): AppOpenAdBase {
        val configuration = configurations.firstOrNull { it.nickname == nickname }
            ?: throw IllegalArgumentException("Unknown network '$nickname'")

        return when (configuration.type) {
            AdSdkNetwork.ADMOB -> AdMobAppOpenAd(configuration)
            AdSdkNetwork.HUAWEI -> throwNotSupported(configuration)
        }
    }
}
