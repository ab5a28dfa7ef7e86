/*
 * Creates AdMob banners for configurations of type ADMOB and rejects HUAWEI configurations with
 * IllegalArgumentException.
 */
package com.garlano.coreprovider.ads.banners.factory

import com.garlano.coreprovider.ads.banners.AdMobBanner
import com.garlano.coreprovider.ads.banners.BannerBase
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.BannerAdsConfiguration

class DefaultBannerFactory(
    configurationItems: List<BannerAdsConfiguration>,
    prioritizedNicknames: List<String>,
    private val enableAppHarbr: () -> Boolean,
    supportsCollapsible: Boolean,
) : BannerFactory(configurationItems, prioritizedNicknames) {

    private val enableCollapsibleBanners = supportsCollapsible

    override fun createBanner(nickname: String): BannerBase {
        // When nicknames repeat, the first matching configuration wins; an unknown nickname throws
        // IllegalArgumentException.
        val config = configurations.firstOrNull { it.nickname == nickname }
            ?: throw IllegalArgumentException("Unknown network '$nickname'")
        // This when has no else branch, so it must cover every AdSdkNetwork value, and any new
        // value needs its own branch.
        return when (config.type) {
            AdSdkNetwork.ADMOB -> AdMobBanner(config, enableAppHarbr.invoke(), enableCollapsibleBanners)
            AdSdkNetwork.HUAWEI -> throwNotSupported(config)
        }
    }

}
