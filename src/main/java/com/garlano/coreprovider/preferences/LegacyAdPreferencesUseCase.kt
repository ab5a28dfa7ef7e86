/*
 * Accesses an older personalized-ads consent flag stored under a fixed key in default shared
 * preferences, so callers can check whether it was ever set and can read or overwrite it.
 */
package com.garlano.coreprovider.preferences

import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager

class LegacyAdPreferencesUseCase(application: Application) {

    private val settings: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(application)
    private val consentKey = "pref_other_consent_personalized_ads"

    fun userDataExists(): Boolean {
        return settings?.contains(consentKey) ?: false
    }

    /**
     * Defaults to true when the key is missing.
     */
    fun legacyHasConsentedPersonalizedAds(): Boolean {
        return settings?.getBoolean(consentKey, true) ?: true
    }

    fun setLegacyConsentedPersonalizedAds(newValue: Boolean) {
        settings?.edit { putBoolean(consentKey, newValue) }
    }

}
