/*
 * Lifecycle-shaped contract in which only onStart receives the activity, while showInterstitial
 * takes none.
 */
package com.garlano.coreprovider.ads.interstitials

import android.app.Activity

/**
 * The interstitial waterfall as the activity lifecycle drives it.
 */
interface InterstitialBaseWrapper {
    fun canLoadInterstitials(): Boolean
    fun showInterstitial()
    fun onCreate()
    fun onStart(activity: Activity)
    fun onStop()
    fun onDestroy()
    fun onAppOpenDisplayed()
}
