/*
 * Reports GDPR consent to the InMobi SDK. init must run first, because it stores the consent
 * module that isInGdprRegion reads, and calling an update method before it throws on the unset
 * lateinit field. Every path ends in setSdkAccepted, which builds a JSON object with the consent
 * flag and the EEA flag ("1" or "0") and hands it to InMobiSdk.updateGDPRConsent.
 */
package com.garlano.coreprovider.ads.networks.inmobi

import com.garlano.coreprovider.consent.AdsConsentModule
import com.inmobi.sdk.InMobiSdk
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

object InMobiGdprManager {

    private lateinit var adsConsentModule: AdsConsentModule

    @JvmStatic
    fun init(adsConsentModule: AdsConsentModule) {
        this.adsConsentModule = adsConsentModule
        // Outside the EEA consent counts as accepted; inside it, the stored personalized-ads
        // choice decides.
        setSdkAccepted(!isInGdprRegion() || adsConsentModule.hasUserConsentedPersonalizedAds())
    }

    @JvmStatic
    fun updateConsentAccepted() {
        setSdkAccepted(true)
    }

    @JvmStatic
    fun updateConsentRejected() {
        setSdkAccepted(false)
    }

    private fun setSdkAccepted(consentAccepted: Boolean) {
        val consentObject = JSONObject()
        try {
            if (consentAccepted) {
                consentObject.put("gdpr_consent_available", true)
            } else {
                consentObject.put("gdpr_consent_available", false)
            }
            consentObject.put(SDK_GDPR_REGION_KEY, if (isInGdprRegion()) "1" else "0")
        } catch (e: JSONException) {
            Timber.e("Error while changing consent", e)
        }

        InMobiSdk.updateGDPRConsent(consentObject)
    }

    private fun isInGdprRegion(): Boolean {
        return adsConsentModule.isUserInsideEea()
    }

    private const val SDK_GDPR_REGION_KEY = "gdpr"

}
