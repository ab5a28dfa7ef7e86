/*
 * Forwards analytics events and user properties to the Firebase Analytics instance for the given
 * context, and on construction tags the user with a fixed platform property.
 */
package com.garlano.coreprovider.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsRepository(val applicationContext: Context) : AnalyticsRepository {
    private val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
    override fun logEvent(eventName: String, bundle: Bundle?) {
        firebase.logEvent(eventName, bundle)
    }

    override fun setUserProperty(userProperty: String, value: String?) {
        firebase.setUserProperty(userProperty, value)
    }

    /**
     * Kotlin runs initializers in order, so firebase is already set here; moving this block above
     * that property would fail.
     */
    init {
        setUserProperty(DEVICE_PLATFORM, PLATFORM_VALUE)
    }

    companion object {
        private const val DEVICE_PLATFORM = "DEVICE_PLATFORM"
        private const val PLATFORM_VALUE = "google"
    }
}
