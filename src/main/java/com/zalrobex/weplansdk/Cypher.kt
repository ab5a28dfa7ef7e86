/*
 * Cypher pairs a conversion with its inverse. DefaultCypher encrypts in CBC mode with PKCS5
 * padding and encodes without line breaks, so the stored text is one line. decrypt undoes those
 * steps in reverse order, so only text that encrypt produced with the same key reads back.
 */
package com.zalrobex.weplansdk

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Turns a value into its stored form and back. */
interface Cypher<PLAIN, STORED> {
    fun encrypt(value: PLAIN): STORED
    fun decrypt(value: STORED): PLAIN
}

/** AES over the value's UTF-8 bytes, stored as Base64; the key is the one given (16, 24 or 32 bytes). */
class DefaultCypher(key: String = "zalrobex.weplan.sdk.account.key!") : Cypher<String, String> {

    /**
     * The key's length is counted in UTF-8 bytes: a 16-character key holding one two-byte
     * character becomes 17 bytes, and init then throws InvalidKeyException.
     */
    private val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
    private val ivSpec = IvParameterSpec(ByteArray(16))

    override fun encrypt(value: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    override fun decrypt(value: String): String =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP)), Charsets.UTF_8)

    /**
     * A fresh Cipher is built on each call, so no cipher state is shared between calls.
     */
    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, keySpec, ivSpec) }
}
