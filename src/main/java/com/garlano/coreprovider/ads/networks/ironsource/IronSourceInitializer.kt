/*
 * Initialises the ironSource SDK with an app key; whitespace-only keys count as blank too.
 */
package com.garlano.coreprovider.ads.networks.ironsource

import com.ironsource.mediationsdk.IronSource

object IronSourceInitializer {
    /**
     * A blank app key leaves ironSource uninitialised.
     */
    fun init(appKey: String) {
        if (appKey.isBlank()) return
        IronSource.init(appKey)
    }
}
