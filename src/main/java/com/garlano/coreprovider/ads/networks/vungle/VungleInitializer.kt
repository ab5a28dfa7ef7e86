/*
 * Forwards a personalised-ads decision to Vungle's GDPR status setting. Both update methods make
 * the same call with the same fixed version string, and init does nothing.
 */
package com.garlano.coreprovider.ads.networks.vungle

import com.vungle.ads.VunglePrivacySettings

internal object VungleInitializer {

    fun init() {
        // Nothing to do here to init Vungle
    }

    fun updateGdprConsent(allowPersonalizedAds: Boolean) {
        VunglePrivacySettings.setGDPRStatus(allowPersonalizedAds, "1.0.0")
    }

    fun updateLegacyConsent(allowPersonalized: Boolean) {
        VunglePrivacySettings.setGDPRStatus(allowPersonalized, "1.0.0")
    }
}
