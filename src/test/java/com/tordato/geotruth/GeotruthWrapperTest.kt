/*
 * Checks how GeotruthWrapper applies the remote INIT_GEOTRUTH_SDK flag at app start. Each test
 * starts a local GeoTruthServer and points the SDK at it through system properties, then creates
 * the SDK's init provider. startWithRemote sets the remote values, fetches and activates them, and
 * only then calls onApplicationCreated, so the wrapper sees the fetched value. Results are read
 * back from PreferenceStore's canShow and the server's hit list.
 */
package com.tordato.geotruth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.pellatec.truth.PreferenceStore
import de.pellatec.truth.components.provider.GeoTruthInitProvider
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.geotruth.GeoTruthServer

/** App start: the remote INIT_GEOTRUTH_SDK value enables or disables GeoTruth; without a fetched value nothing changes. */
@RunWith(RobolectricTestRunner::class)
class GeotruthWrapperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server is built with an API key, a 32-byte key encoded in Base64 and a secret; the same
     * values are handed to the SDK below.
     */
    private val server = GeoTruthServer("api-key-2", Base64.getEncoder().encodeToString(ByteArray(32) { 7 }), "secret-2")
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    @Before
    fun setUp() {
        server.start()
        // All four properties are set before the init provider is created at the end of setUp.
        System.setProperty("geotruth.api.url", server.url)
        System.setProperty("geotruth.api.key", server.apiKey)
        System.setProperty("geotruth.api.encoded.key", Base64.getEncoder().encodeToString(server.key))
        System.setProperty("geotruth.api.secret", server.secret)
        Robolectric.setupContentProvider(GeoTruthInitProvider::class.java)
    }

    /**
     * Stops the server after each test, since setUp starts a new one every time.
     */
    @After
    fun tearDown() = server.stop()

    private fun startWithRemote(values: Map<String, String>) {
        remoteConfig.setServerValues(values)
        remoteConfig.fetchAndActivate()
        GeotruthWrapper.onApplicationCreated()
    }

    @Test
    fun remoteTrueEnablesTheSdk() {
        startWithRemote(mapOf("INIT_GEOTRUTH_SDK" to "true"))
        assertEquals(true, PreferenceStore(app).getCanShow())
        // Polls the server's hits for up to 5000 ms of wall time, so the enabled SDK has time to
        // request its settings.
        val end = System.currentTimeMillis() + 5000
        while ("anon/gt-settings" !in server.hits && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("anon/gt-settings" in server.hits)
    }

    @Test
    fun remoteFalseDisablesTheSdk() {
        // A stored visible state of true is overridden by the remote false.
        PreferenceStore(app).onVisibilityChanged(true)
        startWithRemote(mapOf("INIT_GEOTRUTH_SDK" to "false"))
        assertEquals(false, PreferenceStore(app).getCanShow())
    }

    @Test
    fun anAbsentOrDefaultOnlyValueLeavesTheStoredState() {
        // Without a fetched value, remoteShouldInitSdk is null and the stored state stays unset
        // (null).
        startWithRemote(emptyMap())
        assertNull(GeotruthWrapper.remoteShouldInitSdk())
        assertNull(PreferenceStore(app).getCanShow())

        // A value that exists only as an in-app default does not count: the stored false survives
        // a default of true.
        remoteConfig.setDefaultsAsync(mapOf<String, Any>("INIT_GEOTRUTH_SDK" to true))
        PreferenceStore(app).onVisibilityChanged(false)
        GeotruthWrapper.onApplicationCreated()
        assertEquals(false, PreferenceStore(app).getCanShow())
    }
}
