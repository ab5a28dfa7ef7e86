/*
 * Carries the common ad configuration fields plus a single slot id.
 */
package com.garlano.coreprovider.ads.factories

data class AdsConfigurationAmazonInterstitial(
    override val adNetworkId: String,
    override val adNetworkType: Int,
    override val adUnitId: String,
    val slotId: String
) : AdsConfiguration
