package de.pellatec.truth

import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

interface Decoder {
    fun decode(value: String): ByteArray
    fun encode(bytes: ByteArray): String
}

object Base64Codec : Decoder {
    override fun decode(value: String): ByteArray = java.util.Base64.getDecoder().decode(value)
    override fun encode(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)
}

internal class RequestConfig(val key: ByteArray)

internal class SignedRequest(val body: String, val headers: Map<String, String>, val nonce: String, val key: ByteArray)

/**
 * Request signing for the Truth backend. The body is sent Base64-encoded with x-timestamp, x-nonce
 * and x-signature headers; the signature is an HMAC-SHA256, under the decoded key, of the method,
 * path, timestamp, nonce, secret and encoded body, one a line. The backend answers
 * {"nonce", "body", "signature"}: the request's nonce, the Base64 payload and an HMAC-SHA256 of
 * nonce and body, one a line.
 */
internal object Signer {

    fun sign(
        config: RequestConfig,
        decoder: Decoder,
        method: String,
        secret: String,
        path: String,
        body: String,
        extraHeaders: Map<String, String>
    ): SignedRequest {
        val nonce = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis().toString()
        val encodedBody = decoder.encode(body.toByteArray(Charsets.UTF_8))
        val signature = hmac(config.key, method, path, timestamp, nonce, secret, encodedBody)
        val headers = extraHeaders + mapOf(
            "x-timestamp" to timestamp,
            "x-nonce" to nonce,
            "x-signature" to decoder.encode(signature)
        )
        return SignedRequest(encodedBody, headers, nonce, config.key)
    }

    /**
     * Throws SecurityException when the answer is not for this request or its signature is wrong.
     */
    fun decodeBody(request: SignedRequest, decoder: Decoder, response: String): String {
        val json = JsonUtils.parseJsonObject(response) ?: throw SecurityException("Empty answer")
        val nonce = JsonUtils.getJsonElement(json, "nonce")?.asString
        val body = JsonUtils.getJsonElement(json, "body")?.asString
        val signature = JsonUtils.getJsonElement(json, "signature")?.asString
        if (nonce != request.nonce || body == null || signature == null) throw SecurityException("Answer is not for this request")
        if (!MessageDigest.isEqual(hmac(request.key, nonce, body), decoder.decode(signature))) {
            throw SecurityException("Bad answer signature")
        }
        return String(decoder.decode(body), Charsets.UTF_8)
    }

    fun hmac(key: ByteArray, vararg parts: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(parts.joinToString("\n").toByteArray(Charsets.UTF_8))
    }
}
