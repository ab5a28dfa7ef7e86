package com.tordato.countryradios.screens.main

import androidx.lifecycle.withResumed

import com.garlano.coreprovider.consent.AdsConsent
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decides what to do depending on the outcome of the cmp popup request.
 * @param insidePopupConsentRegion if the device is inside a region that needs to display a consent dialog.
 * @param requiresNewPopup if it was determined that the form needs to be shown now.
 * @param popupConfiguration remote configuration for this cmp related methods.
 * @param adsConsent [AdsConsent] module, to check if there was a previous GDPR consent decision registered.
 * @param currentTime time when this method is being called. Used to calculate the time since a last user
 * consent decision was done, if any.
 */
suspend fun MainActivity.onRequestFinished(
    insidePopupConsentRegion : Boolean,
    requiresNewPopup : Boolean,
    adsConsent: AdsConsent,
    currentTime : Long,
    popupConfiguration : CmpPopupConfiguration
) {
    // Outside the region no consent is needed, so the tops menu dialog waits for the activity to
    // be resumed.
    if (!insidePopupConsentRegion) {
        // User from an outside region doesn't need to see a form.
        lifecycle.withResumed { showTopsMenuDialog() }
        return
    }

    // The listener is registered after the popup so the tops menu consent is updated once the user
    // answers.
    if (requiresNewPopup) {
        showConsentPopup()
        observeCmpDialogFinished(adsConsent)
        return
    }

    // Ask again only if the user refused personalized ads and enough minutes passed since the last decision.
    val shouldRequestAgain = withContext(Dispatchers.IO) {
        // A null result (no recorded GDPR decision) makes the whole block null, so no popup is
        // shown.
        adsConsent.gdprUserConsentedToTcfPersonalizedAds()?.let { userConsented ->
            val timeSinceLastConsent = (currentTime - adsConsent.timestampFromLastConsent) / (60 * 1000)
            !userConsented && timeSinceLastConsent >= popupConfiguration.timeSinceLastPopupMinutes
        }
    }
    // Compared to true because the value is nullable; null counts as "don't ask".
    if (shouldRequestAgain == true) {
        showConsentPopup()
    }
}
