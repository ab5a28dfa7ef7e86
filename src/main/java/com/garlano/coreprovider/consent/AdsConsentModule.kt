/*
 * Holds ad consent state. Subclasses supply the SDK-specific checks and reactions, and stored
 * choices come from AdPreferencesUseCase. Each consent method first calls the subclass hook, then
 * records the choice (consentAcceptedOutsideEEA stores nothing), then notifies listeners in the
 * order they were added.
 */
package com.garlano.coreprovider.consent

import android.content.Context
import com.garlano.coreprovider.preferences.AdPreferencesUseCase

abstract class AdsConsentModule(context: Context) {

    val adPreferencesUseCase = AdPreferencesUseCase(context)
    /**
     * addListener skips duplicates, so each listener gets one callback per event.
     */
    private var consentListeners: MutableList<AdsConsentListener> = ArrayList()

    abstract fun shouldDisplayConsentPopup(): Boolean
    abstract fun isUserInsideEea(): Boolean
    abstract fun onConsentAccepted()
    abstract fun onConsentRejected()
    abstract fun hasObtainedRemoteConsentInfo(): Boolean

    fun hasUserSeenGdprDialog(): Boolean {
        return adPreferencesUseCase.hasUserSeenGdprDialog()
    }

    fun hasUserConsentedPersonalizedAds(): Boolean {
        return adPreferencesUseCase.hasUserConsentedPersonalizedAds()
    }

    fun arePersonalizedAdsDisabled(): Boolean {
        // True only for EEA users without stored consent; outside the EEA, personalized ads stay
        // on even without consent.
        return isUserInsideEea() && !hasUserConsentedPersonalizedAds()
    }

    fun addListener(listener: AdsConsentListener) {
        if (!consentListeners.contains(listener)) {
            consentListeners.add(listener)
        }
    }

    fun removeListener(listener: AdsConsentListener) {
        consentListeners.remove(listener)
    }

    fun consentAcceptedOutsideEEA() {
        // Does nothing inside the EEA, where consentAccepted must be used instead.
        if (!isUserInsideEea()) {
            onConsentAccepted()
            for (consentListener in consentListeners) {
                consentListener.onConsentAccepted()
            }
        }
    }

    fun consentAccepted() {
        onConsentAccepted()

        adPreferencesUseCase.setUserConsentedPersonalizedAds(true)

        for (consentListener in consentListeners) {
            consentListener.onConsentAccepted()
        }
    }

    fun consentRejected() {
        onConsentRejected()

        adPreferencesUseCase.setUserConsentedPersonalizedAds(false)

        for (consentListener in consentListeners) {
            consentListener.onConsentRejected()
        }
    }

}
