/*
 * Exercises GeoTruth under Robolectric against a local GeoTruthServer. setUp gives the server its
 * settings reply, starts it, and passes its URL and credentials to the SDK as system properties.
 * It then grants both location permissions and runs GeoTruthInitProvider. Each test enables or
 * disables the SDK and feeds locations either as an UpdateReceiver broadcast or straight into
 * UpdateLambda. The checks look at the request paths and report bodies the server recorded, and at
 * PreferenceStore for the state the SDK keeps between calls.
 */
package de.pellatec.truth

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationResult
import de.pellatec.truth.components.provider.GeoTruthInitProvider
import de.pellatec.truth.components.receiver.UpdateReceiver
import de.pellatec.truth.external.GeoTruth
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.geotruth.GeoTruthServer

/** GeoTruth enabled and disabled, a location update sent to the backend stand-in within the throttle policy. */
@RunWith(RobolectricTestRunner::class)
class GeoTruthTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server gets a 32-byte key as Base64 text; setUp hands the SDK the same key, re-encoded
     * from server.key.
     */
    private val server = GeoTruthServer("api-key-1", Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }), "secret-1")

    @Before
    fun setUp() {
        // Set before start() and before enable(); settingsThatDisableCollectionKeepReportsBack
        // replaces it with a disabled reply ahead of its own enable().
        server.settings = "{\"enabled\":true,\"timeoutMillis\":50}"
        server.start()
        System.setProperty("geotruth.api.url", server.url)
        System.setProperty("geotruth.api.key", server.apiKey)
        System.setProperty("geotruth.api.encoded.key", Base64.getEncoder().encodeToString(server.key))
        System.setProperty("geotruth.api.secret", server.secret)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The provider gives GeoTruth the application context, as at process start.
        Robolectric.setupContentProvider(GeoTruthInitProvider::class.java)
    }

    @After
    fun tearDown() = server.stop()

    private fun location(lat: Double) = Location("fused").apply { latitude = lat; longitude = 13.4 }

    /**
     * Polls every 20 ms for up to 5 s, then asserts once more, so a timeout fails the test instead
     * of passing quietly.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun enabledSdkSendsALocationUpdateOnceWithinTheInterval() {
        GeoTruth.enable()
        // The settings fetch is still outstanding when enable() returns, so the test waits for it
        // before sending any location.
        await { "anon/gt-settings" in server.hits }

        // An explicit intent to UpdateReceiver carrying a LocationResult under the Play services
        // location extra key.
        val update = Intent(UpdateReceiver.ACTION_UPDATE).setClass(app, UpdateReceiver::class.java)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location(52.5))))
        app.sendBroadcast(update)
        // Idling the main looper runs the receiver; the report can reach the server later, hence
        // the wait that follows.
        shadowOf(app.mainLooper).idle()
        await { server.reports.size == 1 }
        val report = JSONObject(server.reports[0])
        assertEquals(52.5, report.getDouble("latitude"), 0.0)
        assertEquals(13.4, report.getDouble("longitude"), 0.0)

        // Once the send is recorded, the coarse-and-fine interval has not passed, so the next location is not sent.
        await { PreferenceStore(app).resolveDelay(RequestMode.COARSE_AND_FINE) != null }
        runBlocking { UpdateLambda(app)(location(48.1)) }
        assertEquals(1, server.reports.size)
    }

    @Test
    fun disabledSdkKeepsItsStateAndSendsNothing() {
        GeoTruth.enable()
        GeoTruth.disable()
        // After disable() the stored getCanShow flag is false, and a later location produces no
        // report.
        assertEquals(false, PreferenceStore(app).getCanShow())

        runBlocking { UpdateLambda(app)(location(52.5)) }
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun settingsThatDisableCollectionKeepReportsBack() {
        server.settings = "{\"enabled\":false}"
        GeoTruth.enable()
        runBlocking { UpdateLambda(app)(location(52.5)) }
        // The settings are still fetched, but the disabled reply means no report is sent.
        assertTrue("anon/gt-settings" in server.hits)
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun withoutLocationPermissionNothingIsSent() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        GeoTruth.enable()
        runBlocking { UpdateLambda(app)(location(52.5)) }
        // Without permission, the report path anon/gt is never requested.
        assertFalse("anon/gt" in server.hits)
    }
}
