/*
 * Wraps the default SharedPreferences with typed getters and setters keyed by string resources.
 * Each call resolves the resource id to its key text and opens the preferences from the given
 * context. Getters accept a null context and then return the default unchanged. Setters all go
 * through setBatchSettings, which collects the edits in one editor and applies them.
 */
package com.garlano.mytuner.dataprovider.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager

/**
 * Reads and writes the app's default shared preferences by string-resource key. Reads with no
 * context give the default.
 */
object PreferencesHelpers {
    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    @JvmStatic
    fun getBooleanSetting(context: Context?, @StringRes key: Int, defaultValue: Boolean): Boolean =
        context?.let { prefs(it).getBoolean(it.getString(key), defaultValue) } ?: defaultValue

    @JvmStatic
    fun setBooleanSetting(context: Context, @StringRes key: Int, value: Boolean) =
        setBatchSettings(context) { it.putBoolean(context.getString(key), value) }

    @JvmStatic
    fun getIntSetting(context: Context?, @StringRes key: Int, defaultValue: Int): Int =
        context?.let { prefs(it).getInt(it.getString(key), defaultValue) } ?: defaultValue

    @JvmStatic
    fun setIntSetting(context: Context, @StringRes key: Int, value: Int) =
        setBatchSettings(context) { it.putInt(context.getString(key), value) }

    @JvmStatic
    fun getLongSetting(context: Context?, @StringRes key: Int, defaultValue: Long): Long =
        context?.let { prefs(it).getLong(it.getString(key), defaultValue) } ?: defaultValue

    @JvmStatic
    fun setLongSetting(context: Context, @StringRes key: Int, value: Long) =
        setBatchSettings(context) { it.putLong(context.getString(key), value) }

    @JvmStatic
    @JvmOverloads
    fun getStringSetting(context: Context?, @StringRes key: Int, defaultValue: String? = null): String? =
        context?.let { prefs(it).getString(it.getString(key), defaultValue) } ?: defaultValue

    @JvmStatic
    fun setStringSetting(context: Context, @StringRes key: Int, value: String?) =
        setBatchSettings(context) { it.putString(context.getString(key), value) }

    /** Applies all the edits the block makes in one write. */
    @JvmStatic
    fun setBatchSettings(context: Context, block: (SharedPreferences.Editor) -> Unit) {
        val editor = prefs(context).edit()
        block(editor)
        // apply updates memory at once and writes to disk in the background. None of the block's
        // edits is visible before this line, so a block that throws leaves the preferences
        // unchanged.
        editor.apply()
    }
}
