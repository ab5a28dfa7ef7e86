/*
 * Implements PreferenceDataSource by reading and writing typed values in one private
 * SharedPreferences file, the SDK's default file unless the caller passes another name. Reads
 * return the given default when a key is missing. Saves change the in-memory values at once and
 * reach disk asynchronously through apply().
 */
package com.zalrobex.weplansdk

import android.content.Context
import android.content.SharedPreferences

/** PreferenceDataSource over the SDK's own SharedPreferences file. */
class SharedPreferencesDataSource(context: Context, name: String = "WeplanSdkPreferences") : PreferenceDataSource {

    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getBooleanPreference(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)
    override fun getLongPreference(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)
    override fun getIntPreference(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)
    /**
     * getString may return null, so the default is substituted again to keep the result non-null.
     */
    override fun getStringPreference(key: String, default: String): String = preferences.getString(key, default) ?: default

    override fun saveBooleanPreference(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    override fun saveLongPreference(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    override fun saveIntPreference(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    override fun saveStringPreference(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
