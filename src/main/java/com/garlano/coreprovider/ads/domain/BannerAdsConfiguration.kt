/*
 * Describes one banner slot on one SDK, with an optional fixed width and height and a nullable
 * sub-partner id.
 */
package com.garlano.coreprovider.ads.domain

data class BannerAdsConfiguration(
    val nickname: String,
    val type: AdSdkNetwork,
    val slotId: String,
    val customSize: CustomSize? = null,
    val subPartnerId: String?
) {
    data class CustomSize(
        val width: Int,
        val height: Int,
    )
}
