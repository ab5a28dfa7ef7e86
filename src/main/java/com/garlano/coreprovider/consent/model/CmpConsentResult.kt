/*
 * Bundles the chosen AdsMode, the TC string and the decoded additional consent behind an internal
 * constructor; allowPersonalizedAds is true only for PERSONALIZED.
 */
package com.garlano.coreprovider.consent.model

import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent

class CmpConsentResult internal constructor(
        val adsMode: AdsMode,
        val tcString: String,
        val additionalConsent: TcfGoogleAdditionalConsent
) {
    val allowPersonalizedAds: Boolean
        get() = when(adsMode) {
            AdsMode.NONE -> false
            AdsMode.LIMITED_ADS -> false
            AdsMode.NON_PERSONALIZED -> false
            AdsMode.PERSONALIZED -> true
        }
}
