/*
 * Initialises HyBid with an app token; empty and whitespace-only tokens both count as blank and
 * are skipped.
 */
package com.garlano.coreprovider.ads.networks.hybid

import android.app.Application
import net.pubnative.lite.sdk.HyBid

object HyBidInitializer {
    /**
     * A blank token leaves HyBid uninitialised.
     */
    fun init(application: Application, appToken: String) {
        if (appToken.isBlank()) return
        HyBid.initialize(appToken, application)
    }
}
