/*
 * Typed key-value storage; ints go through the long methods rather than through separate storage.
 */
package com.zalrobex.weplansdk

/** Key-value settings storage of the SDK. */
interface PreferenceDataSource {
    fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean
    fun getLongPreference(key: String, defaultValue: Long): Long
    fun getStringPreference(key: String, default: String = ""): String
    fun saveBooleanPreference(key: String, value: Boolean)
    fun saveLongPreference(key: String, value: Long)
    fun saveStringPreference(key: String, value: String)

    /**
     * Round trips hold for any Int, e.g. -1 reads back as -1; a long beyond Int range written with
     * saveLongPreference keeps only its low 32 bits.
     */
    fun getIntPreference(key: String, defaultValue: Int): Int = getLongPreference(key, defaultValue.toLong()).toInt()
    fun saveIntPreference(key: String, value: Int) = saveLongPreference(key, value.toLong())
}
