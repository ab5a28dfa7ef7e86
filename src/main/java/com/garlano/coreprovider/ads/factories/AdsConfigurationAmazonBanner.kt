/*
 * Carries the common ad configuration fields plus a slot group id.
 */
package com.garlano.coreprovider.ads.factories

data class AdsConfigurationAmazonBanner(
    override val adNetworkId: String,
    override val adNetworkType: Int,
    override val adUnitId: String,
    val slotGroupId: String
) : AdsConfiguration
