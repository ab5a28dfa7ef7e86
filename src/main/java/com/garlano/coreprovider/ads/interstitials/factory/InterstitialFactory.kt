/*
 * Base for interstitial factories: it holds the configurations and a network order, and subclasses
 * create an interstitial from a nickname. currentNetworksOrder starts as the default order, and
 * each assignment is filtered to the nicknames that have a configuration. When nothing remains, it
 * falls back to the default. throwNotSupported gives subclasses one error for configuration types
 * they cannot build.
 */
package com.garlano.coreprovider.ads.interstitials.factory

import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.interstitials.InterstitialBase

abstract class InterstitialFactory(
    val configurations: List<InterstitialAdsConfiguration>,
    val defaultNetworksOrder: List<String>
) {

    init {
        defaultNetworksOrder.forEach { nickname ->
            configurations.any { it.nickname == nickname }
        }
    }

    private fun validateNetworksOrder(newOrder: List<String>): List<String> {
        // An empty list restores the default order.
        if (newOrder.isEmpty()) {
            return defaultNetworksOrder
        }
        // Filtering keeps the caller's order and any duplicates; with configurations a and b, [c,
        // b, a] becomes [b, a], while [c] becomes the default order.
        val nicknamesValid = newOrder.filter { nick ->
            configurations.any { it.nickname == nick }
        }
        return nicknamesValid.ifEmpty {
            defaultNetworksOrder
        }
    }

    var currentNetworksOrder: List<String> = defaultNetworksOrder
        set(value) {
            field = validateNetworksOrder(value)
        }

    /**
     * Assembles a new interstitial ad object from subclasses
     * @param nickname the identification name of the config
     * @throws IllegalArgumentException if config cannot be created
     */
    @Throws(IllegalArgumentException::class)
    abstract fun createInterstitial(nickname: String): InterstitialBase

    /**
     * Returning Nothing lets a call stand as a when branch of any result type.
     */
    fun throwNotSupported(configuration: InterstitialAdsConfiguration): Nothing {
        throw IllegalArgumentException(
            "Network '${configuration.nickname}' with type=${configuration.type} isn't supported by this factory")
    }
}
