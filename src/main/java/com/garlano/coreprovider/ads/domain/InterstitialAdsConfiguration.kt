package com.garlano.coreprovider.ads.domain

/**
 * Interstitial setup for one SDK; amazonSlotId is null when no Amazon slot applies.
 */
data class InterstitialAdsConfiguration(
    val nickname: String,
    val adSdk: AdSdkNetwork,
    val adUnitId: String,
    val amazonSlotId: String?
)
