/*
 * Reads and writes ad-related state in the app's default shared preferences, mostly under keys
 * taken from string resources. Each getter falls back to a default when the key is missing, and
 * timestamps use UNASSIGNED_TIMESTAMP to mean not set.
 */
package com.garlano.coreprovider.preferences

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.garlano.coreprovider.ads.R

open class AdPreferencesUseCase(applicationContext: Context) {

    companion object {
        /**
         * Unlike the other keys, this one is a fixed literal rather than a string resource.
         */
        private const val KEY_ANALYTICS_LTV = "appgen.ads.analytics_ltv_usd"
        /**
         * Sentinel for a timestamp that was never recorded; the timestamp getters return it when
         * the key is absent.
         */
        const val UNASSIGNED_TIMESTAMP = -1L
    }

    private val resources: Resources = applicationContext.resources
    private val settings: SharedPreferences? = PreferenceManager.getDefaultSharedPreferences(applicationContext)

    /**
     * Sets the interstitial dismissal time back to the sentinel and stores the click count in one
     * edit, so both change together.
     */
    fun resetInterstitialRules(clickCount: Int) {
        settings?.edit {
            putLong(resources.getString(R.string.pref_key_other_last_interstitial_dismissed), UNASSIGNED_TIMESTAMP)
            putInt(resources.getString(R.string.pref_key_other_zapping_click_count), clickCount)
        }
    }

    fun getTimestampForLastInterstitialDismissed(): Long =
        settings?.getLong(
            resources.getString(R.string.pref_key_other_last_interstitial_dismissed),
            UNASSIGNED_TIMESTAMP
        ) ?: UNASSIGNED_TIMESTAMP

    fun setTimestampForLastInterstitialDismissed(timestampMillis: Long) {
        settings?.edit { putLong(resources.getString(R.string.pref_key_other_last_interstitial_dismissed), timestampMillis) }
    }

    fun getTimestampForLastAppOpenDismissed(): Long =
        settings?.getLong(
            resources.getString(R.string.pref_key_other_last_app_open_dismissed),
            UNASSIGNED_TIMESTAMP
        ) ?: UNASSIGNED_TIMESTAMP


    /**
     * The value is in micro-dollars, so 1500000 stands for 1.5 USD.
     */
    fun setAnalyticsLtv(microsUSD: Long) {
        settings!!.edit {
            putLong(KEY_ANALYTICS_LTV, microsUSD)
        }
    }

    fun setTimestampForLastAppOpenDismissed(timestampMillis: Long) {
        settings?.edit { putLong(resources.getString(R.string.pref_key_other_last_app_open_dismissed), timestampMillis) }
    }

    fun setZappingClickCount(clickCount: Int) {
        settings?.edit { putInt(resources.getString(R.string.pref_key_other_zapping_click_count), clickCount) }
    }

    fun getZappingClickCount(): Int = settings?.getInt(
        resources.getString(R.string.pref_key_other_zapping_click_count), 0
    ) ?: 0

    /**
     * Returns -1, the same value as UNASSIGNED_TIMESTAMP, when the time was never stored.
     */
    fun getFirstLaunchTimestamp(): Long = settings?.getLong(
        resources.getString(R.string.pref_key_first_launch_time), -1L
    ) ?: -1L


    /**
     * Returns false when the flag was never stored.
     */
    fun hasUserSeenGdprDialog(): Boolean = settings?.getBoolean(
        resources.getString(R.string.pref_key_other_user_seen_gdpr_dialog), false
    ) ?: false

    /**
     * False until the user has accepted personalized ads.
     */
    fun hasUserConsentedPersonalizedAds(): Boolean = settings?.getBoolean(
        resources.getString(R.string.pref_key_other_consented_personalized_ads), false
    ) ?: false

    fun setUserConsentedPersonalizedAds(consented: Boolean) {
        settings?.edit { putBoolean(resources.getString(R.string.pref_key_other_consented_personalized_ads), consented) }
    }

    /**
     * Returns 0 when no LTV has been stored.
     */
    fun getAnalyticsLtv(): Long = settings!!.getLong(KEY_ANALYTICS_LTV, 0)
}
