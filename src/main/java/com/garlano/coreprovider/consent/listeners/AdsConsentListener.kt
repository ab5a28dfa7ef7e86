/*
 * Consent callback contract. Only onCmpPopupDisplayed has an empty default body, so implementers
 * must handle both change callbacks.
 */
package com.garlano.coreprovider.consent.listeners

import com.garlano.coreprovider.consent.model.CmpConsentResult

/**
 * Told of consent popups and of each consent change, inside (CMP) or outside the consent region.
 */
interface AdsConsentListener {
    fun onCmpPopupDisplayed(triggeredByUser: Boolean) {}

    fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult)

    fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean)
}
