/*
 * Holds the network configurations and an ordered list of network nicknames, and leaves turning
 * one nickname into an app-open ad to subclasses through create. Any order assigned to
 * currentNetworksOrder is filtered down to nicknames that have a configuration, and the default
 * order is used when nothing is left.
 */
package com.garlano.coreprovider.ads.appopen.factory

import com.garlano.coreprovider.ads.appopen.AppOpenAdBase
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration

abstract class AppOpenAdsFactory(
    val configurations: List<SimpleAdsConfiguration>,
    val defaultNetworksOrder: List<String>
) {

    var currentNetworksOrder: List<String> = defaultNetworksOrder
        set(value) {
            fun validateNetworksOrder(newOrder: List<String>): List<String> {
                // If empty return default value
                return when {
                    newOrder.isEmpty() -> defaultNetworksOrder

                    else -> {
                        val validNicknames = newOrder.filter { nickname ->
                            configurations.any { it.nickname == nickname }
                        }

                        // Example: with configurations "a" and "b", setting ["c", "b", "b"] stores
                        // ["b", "b"] (duplicates are kept), while setting ["c"] stores
                        // defaultNetworksOrder.
                        if (validNicknames.isEmpty()) defaultNetworksOrder else validNicknames
                    }
                }
            }
            field = validateNetworksOrder(value)
        }

    init {
        // Check whether every nickname defined in the list has its configuration
        defaultNetworksOrder.forEach { nickname ->
            configurations.any { it.nickname == nickname }
        }
    }

    abstract fun create(nickname: String): AppOpenAdBase

    /**
     * Returns Nothing, so a subclass can use it as a branch of a when expression that must yield
     * an ad.
     */
    fun throwNotSupported(configuration: SimpleAdsConfiguration): Nothing {
        throw IllegalArgumentException(
            "Network '${configuration.nickname}' with type=${configuration.type} isn't supported by this factory"
        )
    }
}
