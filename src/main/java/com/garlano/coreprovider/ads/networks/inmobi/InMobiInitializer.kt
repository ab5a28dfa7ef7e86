/*
 * Builds the JSON consent object and passes it to InMobiSdk in one call, keeping no state.
 */
package com.garlano.coreprovider.ads.networks.inmobi

import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

object InMobiInitializer {
    /**
     * Sends the single personalised-ads choice and the consent-region flag ("1"/"0") to InMobi.
     */
    fun updateLegacyConsent(insideGdpr: Boolean, allowPersonalizedAds: Boolean) {
        // The first key takes a JSON boolean while gdpr takes a string, for example insideGdpr
        // true gives "1".
        val consent = JSONObject()
            .put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, allowPersonalizedAds)
            .put("gdpr", if (insideGdpr) "1" else "0")
        InMobiSdk.updateGDPRConsent(consent)
    }
}
