/*
 * Implements the consent module with Google's consent SDK. Construction starts an asynchronous
 * consent-info request for the publisher ID. Only its success callback sets fetchedRemoteConsent,
 * so hasObtainedRemoteConsentInfo stays false after a failure. Accepting or rejecting writes
 * PERSONALIZED or NON_PERSONALIZED into the SDK, and the popup is wanted while the status is still
 * UNKNOWN.
 */
package com.garlano.coreprovider.consent

import android.content.Context
import com.garlano.coreprovider.test.AdMobTestDevices
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import timber.log.Timber

class DefaultAdsConsentModule(context: Context,
                              admobPublisherId: String)
    : AdsConsentModule(context) {

    private var information: ConsentInformation = ConsentInformation.getInstance(context)
    /**
     * Volatile so that a write from the update callback is visible to readers on other threads.
     */
    @Volatile
    private var fetchedRemoteConsent = false

    override fun hasObtainedRemoteConsentInfo(): Boolean {
        return fetchedRemoteConsent
    }

    override fun shouldDisplayConsentPopup(): Boolean {
        return information.getConsentStatus() == ConsentStatus.UNKNOWN
    }

    override fun isUserInsideEea(): Boolean {
        // Defaults to inside the EEA, so if the SDK call throws, the stricter EEA rules apply.
        var inEea = true
        try {
            inEea = information.isRequestLocationInEeaOrUnknown()
        } catch (ignored: Throwable) {}

        return inEea
    }

    override fun onConsentAccepted() {
        information.consentStatus = ConsentStatus.PERSONALIZED
    }

    override fun onConsentRejected() {
        information.consentStatus = ConsentStatus.NON_PERSONALIZED
    }

    /**
     * Runs after information is assigned above, which the request depends on.
     */
    init {
        requestAdmobUpdate(admobPublisherId)
    }

    private fun requestAdmobUpdate(publisherId: String) {
        information.requestConsentInfoUpdate(arrayOf(publisherId), object: ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                Timber.d("Updated ConsentInfo")
                fetchedRemoteConsent = true
            }

            override fun onFailedToUpdateConsentInfo(reason: String) {
                Timber.e("Failed to update ConsentInfo: $reason")
            }
        })
    }

    private fun testConsentGeography(inEea: Boolean) {
        // Registers the test devices and forces the debug geography
        for (testDevice in AdMobTestDevices.getTestDevices()) {
            information.addTestDevice(testDevice)
        }

        information.setDebugGeography(
            if (inEea) DebugGeography.DEBUG_GEOGRAPHY_EEA
            else DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA)
    }
}
