/*
 * Contract for the last known location. Its companion builds LocationProviderImpl on the
 * application context and checks location permission.
 */
package com.garlano.coreprovider.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat

interface LocationProvider {

    /**
     * onSuccess takes a nullable Location, and onError is nullable, so a caller can pass no error
     * handler.
     */
    fun getLastLocation(onSuccess: (Location?) -> Unit, onError: ((Exception) -> Unit)?)

    companion object {
        // Using applicationContext keeps the provider from holding on to an activity.
        fun getProvider(context: Context): LocationProvider = LocationProviderImpl(context.applicationContext)

        /**
         * Either the coarse or the fine location permission is enough.
         */
        fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
}
