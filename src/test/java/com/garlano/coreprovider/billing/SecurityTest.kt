/*
 * Checks that Security.verifyPurchase refuses purchase data whose signature is wrong, unreadable
 * or empty, and throws IOException when the public key text cannot be read.
 */
package com.garlano.coreprovider.billing

import android.app.Application
import android.util.Base64
import com.garlano.coreprovider.billing.security.Security
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.security.KeyPairGenerator

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecurityTest {

    /**
     * A fresh RSA key, Base64-encoded without line breaks, whose private half signs nothing, so no
     * signature in this test can verify.
     */
    private val publicKey = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        .generateKeyPair().public.encoded.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    @Test
    fun purchaseWithBadOrMissingSignatureIsRefused() {
        val data = """{"productId":"pro","purchaseState":0}"""
        // Covers three refusals, none of which throws: well-formed Base64 of 128 bytes, text that
        // is not Base64, and an empty signature.
        assertFalse(Security.verifyPurchase(publicKey, data, Base64.encodeToString(ByteArray(128), Base64.NO_WRAP)))
        assertFalse(Security.verifyPurchase(publicKey, data, "not base64 !"))
        assertFalse(Security.verifyPurchase(publicKey, data, ""))
    }

    @Test(expected = IOException::class)
    fun unreadablePublicKeyIsAnError() {
        // The key text does not parse as a public key, which is an error rather than a refusal.
        Security.verifyPurchase("bm90IGEga2V5", "{}", "c2ln")
    }
}
