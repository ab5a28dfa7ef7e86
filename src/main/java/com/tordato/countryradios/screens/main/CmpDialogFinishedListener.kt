package com.tordato.countryradios.screens.main

import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult

/**
 * Listener that waits for the CMP dialog result. Once the consent changes, it stops listening and
 * updates the tops menu consent as coming from the GDPR dialog.
 */
class CmpDialogFinishedListener(
    private val adsConsent: AdsConsent,
    private val activity: MainActivity
) : AdsConsentListener {

    // Consent changes outside GDPR are ignored here.
    override fun onConsentChangedOutsideGdpr(canServeAds: Boolean) {}

    /**
     * The canServeAds value is not passed on; the tops menu consent is set as coming from the GDPR
     * dialog.
     */
    override fun onCmpConsentChanged(canServeAds: Boolean, consentResult: CmpConsentResult) {
        // Removed first so a later consent change does not update the tops menu again.
        adsConsent.removeConsentListener(this)
        activity.changeTopsMenuConsent(fromGdprDialog = true)
    }

}
