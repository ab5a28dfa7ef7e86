/*
 * Passes consent-platform results on to the ad code, while popup displays and consent changes
 * outside GDPR do nothing.
 */
package com.garlano.ituner

import com.garlano.coreprovider.ads.DefaultAdsSdkInitializer
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.ituner.ad.AdManager

class AdsConsentChangeListener : AdsConsentListener {

    override fun onCmpPopupDisplayed(triggeredByUser: Boolean) {}

    override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) {
        // AdManager learns of the change before DefaultAdsSdkInitializer receives the new TC
        // string.
        AdManager.onCmpConsentChanged()

        DefaultAdsSdkInitializer.changeConsent(result.tcString)
    }

    override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) = Unit
}
