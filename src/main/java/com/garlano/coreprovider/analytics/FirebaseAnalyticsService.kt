/*
 * Sends analytics calls to Firebase Analytics through the AnalyticsService interface. Construction
 * gets the FirebaseAnalytics instance and at once sets a DEVICE_PLATFORM user property, so each
 * instance tags the user before any other call. Consent is passed in as four booleans, turned into
 * granted or denied statuses and sent together as one map.
 */
package com.garlano.coreprovider.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.ConsentBuilder
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsService(val applicationContext: Context) : AnalyticsService {

    /**
     * Declared above the init block so it is set before setUserProperty uses it, because Kotlin
     * runs property initializers and init blocks in the order they are written.
     */
    private val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)

    init {
        setUserProperty("DEVICE_PLATFORM", "google")
    }

    override fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    ) {
        firebase.setConsent(
            ConsentBuilder().apply {
                analyticsStorage = analyticsStorageAccepted.toConsentStatus()
                adStorage = adStorageAccepted.toConsentStatus()
                adUserData = adUserDataAccepted.toConsentStatus()
                adPersonalization = adPersonalizationAccepted.toConsentStatus()
            }.asMap()
        )
    }

    override fun logEvent(eventName: String, arguments: Bundle?) {
        firebase.logEvent(eventName, arguments)
    }

    override fun setUserProperty(userProperty: String, value: String?) {
        firebase.setUserProperty(userProperty, value)
    }

    /**
     * There is no unset state: true gives GRANTED and false gives DENIED, so every consent call
     * sets all four types.
     */
    private fun Boolean.toConsentStatus() =
        if (this) FirebaseAnalytics.ConsentStatus.GRANTED
        else FirebaseAnalytics.ConsentStatus.DENIED

}
