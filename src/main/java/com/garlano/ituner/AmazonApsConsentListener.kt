/*
 * Runs a consent action inside runWithCrashlytics for each consent event. A CMP result runs
 * CmpConsentChangedAction, and a change outside GDPR builds a ConsentOutsideGdprAction that
 * carries the personalised-ads flag.
 */
package com.garlano.ituner

import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult

class AmazonApsConsentListener : AdsConsentListener {

    override fun onCmpPopupDisplayed(triggeredByUser: Boolean) {
        super.onCmpPopupDisplayed(triggeredByUser)
    }

    override fun onCmpConsentChanged(
        triggeredByUser: Boolean,
        result: CmpConsentResult
    ) = runWithCrashlytics {
        // Neither triggeredByUser nor the consent result is passed to the action.
        CmpConsentChangedAction.execute()
    }

    override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) = runWithCrashlytics {
        ConsentOutsideGdprAction(
            allowPersonalizedAds = allowPersonalizedAds
        ).execute()
    }
}
