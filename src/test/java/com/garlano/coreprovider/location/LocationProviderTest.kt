/*
 * Checks that asking for the last known location in a bare Robolectric application, where no
 * location permission is granted, reports exactly one error through the failure callback and never
 * calls the success callback.
 */
package com.garlano.coreprovider.location

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationProviderTest {
    @Test
    fun withoutLocationPermissionTheErrorCallbackIsTold() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val errors = mutableListOf<Exception>()
        var located = false

        // The success lambda only sets a flag and the failure lambda collects exceptions, so
        // single() below fails if no error or several errors arrive.
        LocationProvider.getProvider(app).getLastLocation({ located = true }, { errors += it })

        assertFalse(located)
        assertEquals("Location permissions were not granted", errors.single().message)
    }
}
