/*
 * Runs FirebaseAnalyticsService under Robolectric, passing consent flags, an event with a Bundle
 * parameter and a user property; there are no assertions, so the test fails only if one of these
 * calls throws.
 */
package com.garlano.coreprovider.analytics

import android.app.Application
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirebaseAnalyticsServiceTest {
    @Test
    fun eventsAndConsentReachFirebase() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = FirebaseAnalyticsService(app)
        service.setUserAnalyticsConsent(true, false, true, false)
        service.logEvent("V2_CLICKED_STATIONS", Bundle().apply { putString("k", "v") })
        service.setUserProperty("USER_LTV", "5")
    }
}
