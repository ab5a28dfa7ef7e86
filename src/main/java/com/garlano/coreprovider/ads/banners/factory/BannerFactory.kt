/*
 * Base factory that creates banners by network nickname from a list of configurations. It keeps
 * currentNetworksOrder limited to nicknames that have a configuration, and falls back to the
 * default order when nothing valid remains. Subclasses implement createBanner, throwing
 * IllegalArgumentException for nicknames they cannot serve.
 */
package com.garlano.coreprovider.ads.banners.factory

import com.garlano.coreprovider.ads.banners.BannerBase
import com.garlano.coreprovider.ads.domain.BannerAdsConfiguration

abstract class BannerFactory(
    val configurations: List<BannerAdsConfiguration>,
    val defaultNetworksOrder: List<String>,
) {

    /**
     * Only assignments pass through validation; the initial default order is used as given.
     */
    var currentNetworksOrder: List<String> = defaultNetworksOrder
        set(value) {
            field = validateNetworksOrder(value)
        }

    // Keeps only networks that have a configuration, falling back to the default order
    private fun validateNetworksOrder(newOrder: List<String>): List<String> {
        if (newOrder.isEmpty()) {
            return defaultNetworksOrder
        }

        // With configurations for A and B, setting [B, C] gives [B], while [C] filters to empty
        // and gives the default order; duplicates are kept.
        val newOrderFinal = newOrder
            .filter { networkNickname ->
                configurations.find {
                    it.nickname == networkNickname
                } != null
            }
        return if (newOrderFinal.isEmpty()) defaultNetworksOrder else newOrderFinal
    }

    /**
     * Callers such as BannerWrapper catch this exception and skip to the next network.
     */
    @Throws(IllegalArgumentException::class)
    abstract fun createBanner(nickname: String): BannerBase

    init {
        for (networkNickname in defaultNetworksOrder) {
            configurations.find { it.nickname == networkNickname }
        }
    }

    /**
     * The Nothing return type lets a call stand as a branch of a when expression that must yield a
     * BannerBase.
     */
    fun throwNotSupported(configuration: BannerAdsConfiguration): Nothing {
        throw IllegalArgumentException(
            "Network '${configuration.nickname}' with type=${configuration.type} isn't supported by this factory",
        )
    }

}
