/*
 * Contract for one banner: load reports to BannerListener, getBanner gives its view, and destroy
 * ends it.
 */
package com.garlano.coreprovider.ads.banners

import android.app.Activity
import android.view.View
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener

/**
 * One banner of one network; its view is there once it has loaded.
 */
interface BannerBase {
    val nickname: String

    fun getBanner(): View?

    fun load(
        activity: Activity,
        flagNonPersonalized: Boolean?,
        listener: BannerListener,
        paidEventListener: AdsPaidEventListener
    )

    fun destroy()
}

interface BannerListener {
    /**
     * No error detail is passed, unlike AppOpenAdLoadListener.
     */
    fun onLoadError()
    fun onLoadSuccess()
}
