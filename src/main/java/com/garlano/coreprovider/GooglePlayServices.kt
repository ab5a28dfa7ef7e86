/*
 * Wraps the Google Play services availability check in three ways. isAvailable accepts only a full
 * success, and getAvailabilityResult returns the raw status code. exists also accepts a service
 * that is installed but out of date or still updating.
 */
package com.garlano.coreprovider

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object GooglePlayServices {
    @JvmStatic
    fun isAvailable(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    @JvmStatic
    fun getAvailabilityResult(context: Context): Int {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    }

    @JvmStatic
    fun exists(context: Context): Boolean {
        // SUCCESS, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_UPDATING return true, and
        // isAvailable returns false for the last two. Every other code returns false, including
        // codes not listed here.
        return when (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)) {
            ConnectionResult.SUCCESS -> true
            ConnectionResult.SERVICE_MISSING -> false
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> true
            ConnectionResult.SERVICE_DISABLED -> false
            ConnectionResult.SERVICE_INVALID -> false
            ConnectionResult.SERVICE_UPDATING -> true
            ConnectionResult.SERVICE_MISSING_PERMISSION -> false
            else -> false
        }
    }
}
