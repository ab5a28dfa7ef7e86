/*
 * Contract for one interstitial: load reports to InterstitialListener, show returns whether
 * anything was shown, and destroy releases it.
 */
package com.garlano.coreprovider.ads.interstitials

import android.app.Activity
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener

/**
 * One interstitial of one network: load it, then show it once.
 */
interface InterstitialBase {

    /**
     * traceSuffix is passed to each load, and unlike the app-open load, the listener here is
     * non-null.
     */
    fun load(
        activity: Activity,
        flagNonPersonalized: Boolean?,
        listener: InterstitialListener,
        paidEventListener: AdsPaidEventListener,
        traceSuffix: String
    )

    /**
     * @return false when there is nothing loaded to show.
     */
    fun show(activity: Activity): Boolean

    fun destroy()
}

interface InterstitialListener {
    fun onLoadError()
    fun onLoadSuccess()
    fun onDismiss()
}
