/*
 * Verifies purchase signatures in three steps. verifyPurchase rejects empty input,
 * generatePublicKey decodes the Base64 X.509 key, and verify checks the Base64 signature over the
 * data's bytes. A malformed key throws IOException, while a malformed signature or a key the
 * verifier refuses returns false; a missing algorithm becomes a RuntimeException.
 */
package com.garlano.coreprovider.billing.security

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by the store with the app's key (RSA, SHA1withRSA), as Play
 * Billing signs it.
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * @return true only when [signature] is the store's signature of [signedData] under [base64PublicKey].
     * @throws IOException when the public key can't be read.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Any empty argument returns false before decoding starts, so an empty key never throws.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }
        // The key is parsed again on every call, and its IOException reaches the caller, unlike
        // signature problems.
        return verify(generatePublicKey(base64PublicKey), signedData, signature)
    }

    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is turned into
            // IOException below.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid key encoding: $e")
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        // A signature that is not valid Base64 returns false from inside the try expression rather
        // than throwing.
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(publicKey)
                // Kotlin's toByteArray encodes as UTF-8, so signedData must be exactly the string
                // that was signed.
                update(signedData.toByteArray())
                verify(signatureBytes)
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
