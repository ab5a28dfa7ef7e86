/*
 * Holds only a nickname, an SDK and a slot id, with no size or sub-partner id.
 */
package com.garlano.coreprovider.ads.domain

data class SimpleAdsConfiguration(
    val nickname: String,
    val type: AdSdkNetwork,
    val slotId: String,
)
