/*
 * Decides whether OpenSignalWrapper collects data by passing it a consent boolean through
 * onUserConsentChanged. Inside the consent region, that boolean comes from the IAB TCF data via
 * checkGdprConsentAccepted. Outside the region, it comes from the legacy personalized-ads
 * preference. enableCollectionForOldUsers applies this rule at startup for existing users. The
 * other methods push a fresh value whenever a consent screen changes it.
 */
package com.tordato.countryradios.usecases

import android.app.Application
import com.garlano.coreprovider.consent.AdsConsent
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import com.tordato.opensignal.OpenSignalWrapper

object OpenSignalUseCases {

    fun onCreateApplication(application: Application) {
        OpenSignalWrapper.onCreateApplication(application)
    }

    fun enableCollectionForOldUsers(
        application: Application,
        adsConsent: AdsConsent,
    ) {
        // Without a known location, neither region branch can be chosen, so nothing changes.
        if (!adsConsent.isUserLocationKnown) {
            return
        }

        // For Old Users
        //
        if (adsConsent.isUserInsideConsentRegion) {
            // Only false leads to a GDPR check; true and null are left untouched.
            if (OpenSignalWrapper.isCollectingData(application) == false) {
                val consentAccepted = checkGdprConsentAccepted(application)
                OpenSignalWrapper.onUserConsentChanged(application, consentAccepted)
            }
        } else {
            // Old Users: If non-GDPR region: we must have shown the opensignal Popup, and had accepted the CCPA popup
            //  or we shouldn't collect data
            //
            if (!DataCollectionWarningRemote.wasDialogDisplayed(application)) {
                return
            }
            // Unlike the consent-region branch, false continues here and only null stops.
            if (OpenSignalWrapper.isCollectingData(application) == null) {
                return
            }
            val ccpaConsentAccepted = LegacyAdPreferencesUseCase(application).legacyHasConsentedPersonalizedAds()
            // A declined preference sends nothing, so this path never turns collection off.
            if (ccpaConsentAccepted) {
                OpenSignalWrapper.onUserConsentChanged(application, true)
            }
        }

    }

    fun onGdprConsentChanged(application: Application) {
        val consentAccepted = checkGdprConsentAccepted(application)
        OpenSignalWrapper.onUserConsentChanged(application, consentAccepted)
    }

    fun onNonGdprConsentChanged(application: Application, ccpaConsentAccepted: Boolean) {
        OpenSignalWrapper.onUserConsentChanged(application, ccpaConsentAccepted)
    }

    fun onPrivacyPopupAccepted(application: Application) {
        // The result comes from the stored preference, so the choice saved before this call
        // decides it.
        val ccpaConsentAccepted = LegacyAdPreferencesUseCase(application).legacyHasConsentedPersonalizedAds()
        OpenSignalWrapper.onUserConsentChanged(application, ccpaConsentAccepted)
    }

    fun checkGdprConsentAccepted(application: Application): Boolean {
        // 1263: IAB TCF vendor id checked for consent
        val minimumGdprSdkConsent = IABTCFUtils.hasConsentedToTcfVendor(application, 1263)
        // Every entry of OpenSignalWrapper.GDPR_PURPOSES must appear among the vendor consents;
        // one missing entry makes the result false.
        val gdprPurposesConsent = IABTCFUtils.getTcfVendorConsents(application).containsAll(OpenSignalWrapper.GDPR_PURPOSES)
        val gdprConsentAccepted = minimumGdprSdkConsent && gdprPurposesConsent
        return gdprConsentAccepted
    }

}
