/*
 * Maps the stored night-mode preference ("auto", "yes" or "no") onto AppCompat's default night
 * mode, and reports whether an activity's current configuration is in night mode.
 */
package com.garlano.ituner.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.garlano.itunerlib.R

object NightModeUtils {

    private const val NIGHT_MODE_AUTO = "auto"
    private const val NIGHT_MODE_YES = "yes"
    private const val NIGHT_MODE_NO = "no"

    fun isNightModeActive(activity: Activity): Boolean {
        val currentNightMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Anything other than UI_MODE_NIGHT_NO counts as active, including
        // UI_MODE_NIGHT_UNDEFINED.
        val nightModeActive = currentNightMode != Configuration.UI_MODE_NIGHT_NO
        return nightModeActive
    }

    fun applyNightMode(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val key = context.getString(R.string.pref_key_night_mode)
        // A missing preference means "yes", which forces dark. An unknown value matches no branch
        // and leaves the current default unchanged.
        val nightMode = sp.getString(key, NIGHT_MODE_YES)
        when (nightMode) {
            NIGHT_MODE_AUTO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            NIGHT_MODE_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            NIGHT_MODE_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
