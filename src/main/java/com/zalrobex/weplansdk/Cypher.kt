package com.zalrobex.weplansdk

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Turns a value into its stored form and back. */
interface Cypher<PLAIN, STORED> {
    fun encrypt(value: PLAIN): STORED
    fun decrypt(value: STORED): PLAIN
}

/**
 * AES over the value's UTF-8 bytes, stored as Base64 of a random IV followed by the cipher text; the key is the one
 * given, this install's own ([installKey]).
 */
class DefaultCypher(private val keySpec: SecretKey) : Cypher<String, String> {

    override fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, keySpec) }
        return Base64.encodeToString(cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    override fun decrypt(value: String): String {
        val stored = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(stored, 0, IV_SIZE)) }
        return String(cipher.doFinal(stored, IV_SIZE, stored.size - IV_SIZE), Charsets.UTF_8)
    }

    companion object {
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val IV_SIZE = 16
        private const val KEY_INSTALL_KEY = "cypher_install_key"

        /** A random 256-bit key, made on first use and kept in the SDK's private preferences. */
        @Synchronized
        fun installKey(preferences: PreferenceDataSource): SecretKey {
            val stored = preferences.getStringPreference(KEY_INSTALL_KEY)
            if (stored.isNotEmpty()) return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
            return KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
                preferences.saveStringPreference(KEY_INSTALL_KEY, Base64.encodeToString(it.encoded, Base64.NO_WRAP))
            }
        }
    }
}
