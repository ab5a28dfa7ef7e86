/*
 * Contracts for one app-open ad: load reports through AppOpenAdLoadListener and show reports
 * through AppOpenAdShowListener.
 */
package com.garlano.coreprovider.ads.appopen

import android.app.Activity
import android.app.Application
import com.garlano.coreprovider.ads.error.BaseLoadError
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener

/**
 * One app-open ad of one network.
 */
interface AppOpenAdBase {
    /**
     * flagNonPersonalized and the load listener may be null, while the paid-event listener is
     * always required.
     */
    fun load(
        application: Application,
        flagNonPersonalized: Boolean?,
        listener: AppOpenAdLoadListener?,
        paidEventListener: AdsPaidEventListener
    )

    fun show(activity: Activity, listener: AppOpenAdShowListener): Boolean

    fun isAdLoaded(): Boolean

    fun destroy()
}

interface AppOpenAdLoadListener {
    /**
     * Hands the loaded ad back, so the caller can keep it for show and destroy.
     */
    fun onLoadSuccess(appOpenAdBase: AppOpenAdBase)
    fun onLoadError(error: BaseLoadError)
}

interface AppOpenAdShowListener {
    fun onShowSuccess()
    fun onShowFailed(error: String)
    fun onDismiss()
}
