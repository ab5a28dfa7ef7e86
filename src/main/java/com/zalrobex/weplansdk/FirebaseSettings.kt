/*
 * Keeps one remote Firebase switch in the host app's preferences as two entries: the boolean
 * itself and a marker saying it was ever set. The getter returns null while the marker reads back
 * empty, instead of the false default.
 */
package com.zalrobex.weplansdk

import android.content.Context

/** Firebase switches the SDK's remote settings may set; absent until set. */
class FirebaseSettings private constructor(private val preferences: PreferenceDataSource) {

    fun isPerformanceCollectionDisabled(): Boolean? =
        if (preferences.getStringPreference(KEY_PERFORMANCE_DISABLED).isEmpty()) null
        else preferences.getBooleanPreference(KEY_PERFORMANCE_DISABLED_VALUE, false)

    /**
     * The value is written before the marker, so once the marker is present the value has already
     * been saved.
     */
    fun setPerformanceCollectionDisabled(disabled: Boolean) {
        preferences.saveBooleanPreference(KEY_PERFORMANCE_DISABLED_VALUE, disabled)
        preferences.saveStringPreference(KEY_PERFORMANCE_DISABLED, "set")
    }

    companion object {
        private const val KEY_PERFORMANCE_DISABLED = "firebase_performance_disabled_set"
        private const val KEY_PERFORMANCE_DISABLED_VALUE = "firebase_performance_disabled"

        fun get(context: Context): FirebaseSettings = FirebaseSettings(AppHostChecker.get(context).getPreferences())
    }
}
