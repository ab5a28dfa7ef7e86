/*
 * Holds the configured networks and a mutable network order. Every order assigned to the order
 * property is filtered down to nicknames that have a configuration. Subclasses implement
 * createNative to map a nickname to a request, and can use throwNotSupported to reject types they
 * do not handle.
 */
package com.garlano.coreprovider.ads.natives.factory

import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.natives.NativeAdRequest

abstract class NativeAdsFactory(val configurations: List<SimpleAdsConfiguration>,
                              val defaultNetworksOrder: List<String>) {

    /**
     * The initial value is defaultNetworksOrder and is not validated. Only later assignments go
     * through validateNetworksOrder.
     */
    var currentNetworksOrder : List<String> = defaultNetworksOrder
        set(value) {
            field = validateNetworksOrder(value)
        }

    init {
        defaultNetworksOrder.forEach { default ->
            if (configurations.isNotEmpty()) {
                configurations.forEach { config ->
                    if (config.nickname == default) {
                        return@forEach
                    }
                }
            }
        }
    }

    @Throws(IllegalArgumentException::class)
    abstract fun createNative(nickname: String): NativeAdRequest

    /**
     * Keeps order and duplicates. For example, with configurations "a" and "b" and default ["a"],
     * ["x","b","b"] gives ["b","b"], while [] or ["x"] gives ["a"]. With no configurations, any
     * order falls back to the default.
     */
    private fun validateNetworksOrder(newOrder: List<String>) : List<String> {
        if (newOrder.isEmpty()) return defaultNetworksOrder

        val validatedNetworks = ArrayList<String>()

        newOrder.forEach {networkName ->
            if (configurations.isNotEmpty()) {
                for (config in configurations) {
                    if (config.nickname == networkName) {
                        validatedNetworks.add(networkName)
                        break
                    }
                }
            }
        }

        return if (validatedNetworks.isEmpty()) defaultNetworksOrder else validatedNetworks
    }

    fun throwNotSupported(config: SimpleAdsConfiguration): Nothing {
        throw IllegalArgumentException("Network '${config.nickname}' with type=${config.type} isn't supported by this factory")
    }
}
