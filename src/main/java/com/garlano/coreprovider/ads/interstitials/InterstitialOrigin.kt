/*
 * Names the possible sources of an interstitial: none, zapping or timer.
 */
package com.garlano.coreprovider.ads.interstitials

enum class InterstitialOrigin {
    None,
    Zapping,
    Timer
}
