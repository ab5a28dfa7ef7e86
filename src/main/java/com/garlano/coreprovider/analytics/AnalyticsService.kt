/*
 * Analytics backend contract in which consent is four separate flags;
 * ReportUserAnalyticsConsentAction sets all four alike from one tracking choice.
 */
package com.garlano.coreprovider.analytics

import android.os.Bundle

/**
 * An analytics backend: events, user properties and the user's analytics consent.
 */
interface AnalyticsService {
    fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    )

    fun logEvent(eventName: String, arguments: Bundle?)

    fun setUserProperty(userProperty: String, value: String?)
}
