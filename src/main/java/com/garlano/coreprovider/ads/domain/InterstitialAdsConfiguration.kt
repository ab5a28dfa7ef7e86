package com.garlano.coreprovider.ads.domain

/**
 * Interstitial setup for one SDK; subPartnerId (the Amazon slot) is null when no Amazon slot applies.
 */
data class InterstitialAdsConfiguration(
    val nickname: String,
    val type: AdSdkNetwork,
    val slotId: String,
    val subPartnerId: String?
)
