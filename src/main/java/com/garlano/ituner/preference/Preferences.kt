/*
 * Reads and writes a few app settings through PreferencesHelpers, keyed by string resources and
 * using the context of the MyApplication instance. The default country code is the one derived
 * value. It comes from the stored setting, or it is worked out from the last known location or the
 * device locale when the setting is missing or a recalculation is requested. The result is then
 * stored so later reads skip the lookup. getDefaultCountry and recalcDefaultCountryCode both go
 * through this resolution.
 */
package com.garlano.ituner.preference

import com.garlano.ituner.MyApplication
import com.garlano.ituner.location.MytunerLocationManager
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import java.util.Locale

object Preferences {

    private val application: MyApplication
        get() = MyApplication.getInstance()

    /**
     * Returns the current country code stored in the preference. If the
     * stored country code is null tries to extract it from the user location
     * or resorts to US.
     *
     * @return the current country code.
     */
    @JvmOverloads
    fun getDefaultCountryCode(recalc: Boolean = false): String {
        val context = application.applicationContext
        var countryCode: String? = PreferencesHelpers.getStringSetting(
            context,
            R.string.pref_key_default_country,
            null
        )

        val daoSession = application.daoSession
        // With a location, only the closest country is tried; the locale is consulted only when
        // there is no location at all, so a location that matches no country falls straight to the
        // US default.
        if (countryCode == null || recalc) {
            val location = MytunerLocationManager.lastLocationAnySource
            val country: Country?
            var foundCountryCode: String? = null

            if (location != null) {
                val userLocation = UserLocation(location.latitude, location.longitude)
                country = Country.getClosestCountry(daoSession, userLocation)
                if (country != null) {
                    foundCountryCode = country.code
                }
            } else {
                val localeCountryCode = context.resources.configuration.locale.country.lowercase()
                country = Country.getByCountryCode(daoSession, localeCountryCode)
                if (country != null) {
                    foundCountryCode = country.code
                }
            }

            // Locale.US.country is "US", lowercased here to "us", the same lowercase form used for
            // the locale lookup above.
            countryCode = foundCountryCode ?: Locale.US.country.lowercase()

            // Writing the result back means the next call without recalc returns this code
            // straight from the stored setting.
            setDefaultCountryCode(countryCode)
        }

        // Non-null here because either the stored value was present or the branch above assigned
        // one.
        return countryCode!!
    }

    /**
     * Sets the current country code on the preference.
     *
     * @param countryCode the current country code.
     */
    fun setDefaultCountryCode(countryCode: String?) {
        val context = application.applicationContext
        PreferencesHelpers.setStringSetting(context, R.string.pref_key_default_country, countryCode)
    }

    fun getDefaultCountry(): Country {
        val currentCountryCode = getDefaultCountryCode()
        val daoSession = application.daoSession

        val currentCountry = Country.getByCountryCode(daoSession, currentCountryCode)
        if (currentCountry != null) {
            return currentCountry
        } else {
            // Callers get no fallback: a resolved code with no matching Country row ends in a
            // NullPointerException.
            throw NullPointerException("Country default can't be null!")
        }
    }

    fun recalcDefaultCountryCode() {
        getDefaultCountryCode(true)
    }

    fun setDeviceToken(deviceToken: String?) {
        // Null or empty tokens are ignored, leaving any earlier stored token in place.
        if (deviceToken != null && !deviceToken.isEmpty()) {
            val context = application.applicationContext
            PreferencesHelpers.setStringSetting(
                context,
                R.string.pref_key_other_device_token,
                deviceToken
            )
        }
    }

    @JvmStatic
    fun getDeviceToken(): String {
        val context = application.applicationContext
        // Returns an empty string when no token has been stored.
        return PreferencesHelpers.getStringSetting(
            context,
            R.string.pref_key_other_device_token
        ).orEmpty()
    }

    @JvmStatic
    fun setPushToken(pushToken: String?) {
        val context = application.applicationContext
        PreferencesHelpers.setStringSetting(context, R.string.pref_key_push_token, pushToken)
    }

    fun getPushToken(): String? {
        val context = application.applicationContext
        return PreferencesHelpers.getStringSetting(context, R.string.pref_key_push_token)
    }
}
