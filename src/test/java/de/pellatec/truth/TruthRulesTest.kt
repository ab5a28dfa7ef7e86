/*
 * Checks GeoTruth's building blocks one at a time. ThrottlePolicy decides from times kept in
 * PreferenceStore, and TimingSettings is tested for parsing, defaults and a JSON round trip.
 * TruthApiClient and Signer run against a local GeoTruthServer, followed by JsonUtils null
 * handling and the exceptions the two error checkers accept.
 */
package de.pellatec.truth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.gson.JsonObject
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.geotruth.GeoTruthServer

/** The rules GeoTruth rests on: throttling, settings defaults, the signed backend calls, JSON and error checks. */
@RunWith(RobolectricTestRunner::class)
class TruthRulesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun throttlePolicyRefetchesStaleSettingsAndSpacesReportsPerMode() {
        val store = PreferenceStore(app)
        val policy = ThrottlePolicy(TimingSettings.create(), store)
        // With no settings stored yet isExceeded is true; storing fresh ones through
        // isValidResponse turns it false.
        assertTrue(policy.isExceeded())
        store.isValidResponse(TimingSettings.create())
        assertFalse(policy.isExceeded())
        // A maxAgeMillis of now minus 86,400,001 ms, one millisecond over 86,400,000, makes the
        // stored settings count as exceeded again.
        store.isValidResponse(TimingSettings.create().copy(maxAgeMillis = System.currentTimeMillis() - 86400001L))
        assertTrue(policy.isExceeded())

        // Before any time is stored for a mode, isExceededFor is true. A time 7,200,001 ms back
        // turns it false for COARSE_ONLY, while the same age for COARSE_AND_FINE still leaves it
        // true, so the two modes use different limits.
        assertTrue(policy.isExceededFor(RequestMode.COARSE_ONLY))
        store.shouldRetry(System.currentTimeMillis() - 7200001L, RequestMode.COARSE_ONLY)
        assertFalse(policy.isExceededFor(RequestMode.COARSE_ONLY))
        store.shouldRetry(System.currentTimeMillis() - 7200001L, RequestMode.COARSE_AND_FINE)
        assertTrue(policy.isExceededFor(RequestMode.COARSE_AND_FINE))
        assertFalse(policy.isIntervalElapsed(System.currentTimeMillis(), 1000L))
    }

    @Test
    fun timingSettingsTakeDefaultsForMissingFieldsAndHideValues() {
        // A retryCount given as null and keys left out both take defaults: 102, and 86,400,000 for
        // intervalSettingB. intervalSettingC keeps the 5 it was given.
        val parsed = "{\"enabled\":true,\"intervalSettingC\":5,\"retryCount\":null}".parseSyncConfig()!!
        assertTrue(parsed.enabled)
        assertEquals(5L, parsed.intervalSettingC)
        assertEquals(102, parsed.retryCount)
        assertEquals(86400000L, parsed.intervalSettingB)
        assertFalse(TimingSettings.create().enabled)
        // toString must not print field values, checked here with the intervalSettingB default.
        assertFalse(parsed.toString().contains("86400000"))
        // What the store writes reads back the same.
        assertEquals(parsed, toJson(parsed).toString().parseSyncConfig())
    }

    @Test
    fun truthApiClientSignsItsCallsAndChecksTheAnswers() {
        val key = Base64.getEncoder().encodeToString(ByteArray(32) { 3 })
        val server = GeoTruthServer("k", key, "s")
        server.settings = "{\"enabled\":true}"
        val port = server.start()
        try {
            // Uses the same key and secret as the server, over plain http on the port start()
            // returned.
            val client = TruthApiClient(ApiConfig("127.0.0.1", "k", key, "s", "http", port))
            val settings = runBlocking { client.loadReport() } as ResultState.SuccessState
            assertEquals("{\"enabled\":true}", settings.data)
            // saveReport posts a LocationEvent; the report the server records is its JSON,
            // including the id.
            val sent = runBlocking { client.saveReport(LocationEvent(1.0, 2.0, 1, 0, "id-1"), null) }
            assertTrue(sent is ResultState.SuccessState)
            assertTrue(server.reports.single().contains("\"id\":\"id-1\""))

            // Only the secret differs from the working client, and the settings call now ends in
            // ErrorState2.
            val wrongSecret = TruthApiClient(ApiConfig("127.0.0.1", "k", key, "other", "http", port))
            assertTrue(runBlocking { wrongSecret.loadReport() } is ResultState.ErrorState2)
        } finally {
            server.stop()
        }

        // sign returns the request it built, Base64 body and nonce included; decodeBody later
        // checks a reply against that request.
        val signed = Signer.sign(RequestConfig(ByteArray(32)), Base64Codec, "POST", "s", "anon/gt", "{}", emptyMap())
        assertEquals(Base64Codec.encode("{}".toByteArray()), signed.body)
        // A reply with a different nonce is refused with SecurityException.
        val foreign = "{\"nonce\":\"other\",\"body\":\"e30=\",\"signature\":\"AA==\"}"
        assertTrue(runCatching { Signer.decodeBody(signed, Base64Codec, foreign) }.exceptionOrNull() is SecurityException)
        // With the matching nonce but a wrong signature, the reply is refused the same way, so
        // both the nonce and the signature are checked.
        val forged = "{\"nonce\":\"${signed.nonce}\",\"body\":\"e30=\",\"signature\":\"AA==\"}"
        assertTrue(runCatching { Signer.decodeBody(signed, Base64Codec, forged) }.exceptionOrNull() is SecurityException)
    }

    @Test
    fun jsonUtilsTreatMissingAndNullAlike() {
        val json = JsonUtils.parseJsonObject("{\"a\":null,\"b\":1}")!!
        assertNull(JsonUtils.getJsonElement(json, "a"))
        assertNull(JsonUtils.getJsonElement(json, "c"))
        assertEquals(1, JsonUtils.getJsonElement(json, "b")!!.asInt)
        // The literal null parses to no object, while an array is rejected with an exception
        // rather than null.
        assertNull(JsonUtils.parseJsonObject("null"))
        assertTrue(runCatching { JsonUtils.parseJsonObject("[1]") }.isFailure)
        assertEquals(JsonObject(), JsonUtils.parseJsonObject("{}"))
    }

    @Test
    fun onlyRetryablePlayServicesAndReflectionErrorsAreSwallowed() {
        val checker = ApiErrorChecker()
        assertTrue(checker.isRetryableError(ApiException(Status(8))))
        assertFalse(checker.isRetryableError(ApiException(Status(7))))
        assertFalse(checker.isRetryableError(null))

        // As an ErrorPredicate, EnvironmentChecker accepts a ReflectionException over a missing
        // class and an ApiException with status 17, but not an ordinary IllegalStateException.
        val predicate: ErrorPredicate = EnvironmentChecker()
        assertTrue(predicate.test(ReflectionException(ClassNotFoundException())))
        assertTrue(predicate.test(ApiException(Status(17))))
        assertFalse(predicate.test(IllegalStateException()))
    }
}
