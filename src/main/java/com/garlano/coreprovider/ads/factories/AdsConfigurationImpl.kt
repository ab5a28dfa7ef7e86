/*
 * Carries only the three fields that AdsConfiguration itself declares.
 */
package com.garlano.coreprovider.ads.factories

data class AdsConfigurationImpl(
    override val adNetworkId: String,
    override val adNetworkType: Int,
    override val adUnitId: String
) : AdsConfiguration
