/*
 * Three callbacks with no arguments; none carries an error detail or the ad.
 */
package com.garlano.coreprovider.ads.listeners

interface InterstitialEvents {
    fun onLoadStart()
    fun onDisplayed()
    fun onShowFailed()
}
