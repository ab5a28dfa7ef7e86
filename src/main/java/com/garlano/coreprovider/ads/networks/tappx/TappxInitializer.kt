/*
 * Two calls into the Tappx privacy manager, fetched afresh from the application each time: one at
 * start-up and one on each consent change.
 */
package com.garlano.coreprovider.ads.networks.tappx

import android.app.Application
import com.tappx.sdk.android.Tappx

object TappxInitializer {
    /**
     * The app asks for consent itself, so Tappx's own privacy disclaimer stays off.
     */
    fun init(application: Application) {
        Tappx.getPrivacyManager(application).setAutoPrivacyDisclaimerEnabled(false)
    }

    fun updateLegacyConsent(application: Application, allowPersonalizedAds: Boolean) {
        val privacyManager = Tappx.getPrivacyManager(application)
        // Consent is set explicitly in both directions, so a later false revokes an earlier grant.
        if (allowPersonalizedAds) {
            privacyManager.grantPersonalInfoConsent()
        } else {
            privacyManager.denyPersonalInfoConsent()
        }
    }
}
