/*
 * Takes the result of the geolocation API request started by
 * AppSettingsManager.getGeolocationCodes and writes it into that object's shared fields.
 */
package com.garlano.ituner.application

import android.app.Application
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.google.common.util.concurrent.FutureCallback

class GeolocationCodesCallback(private val application: Application) : FutureCallback<APIResponse.Geolocation> {

    override fun onSuccess(result: APIResponse.Geolocation?) {
        // Stored even when null, replacing any earlier value.
        AppSettingsManager.geolocation = result
        if (result != null) {
            // Saved in the format getGeolocationCodes reads back: codes joined with commas, plus
            // the timestamp that starts the two-day cache.
            PreferencesHelpers.setBatchSettings(application) { editor ->
                val now = System.currentTimeMillis()
                editor.putString(application.getString(R.string.pref_key_location_ip_latitude), result.latitude.toString())
                editor.putString(application.getString(R.string.pref_key_location_ip_longitude), result.longitude.toString())
                editor.putString(application.getString(R.string.pref_key_location_ip_geocodes), result.codes.joinToString(","))
                editor.putLong(application.getString(R.string.pref_key_location_ip_last_timestamp), now)
            }
        }
        AppSettingsManager.loadingGeolocation = false

        EventsHelper.sendEvent(application, "com.garlano.mytuner.location.LOCATION_UPDATED")
    }

    override fun onFailure(t: Throwable) {
        // Geolocation and the cache stay untouched, so the next call retries the API unless a
        // fresh cache exists.
        AppSettingsManager.loadingGeolocation = false
    }

}
