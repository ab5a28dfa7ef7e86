/*
 * Fetches the device's last known location from the fused location client and reports it through
 * callbacks, failing at once with an error callback when location permission is missing.
 */
package com.garlano.coreprovider.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.LocationServices

class LocationProviderImpl(private val context: Context) : LocationProvider {

    /**
     * The lint check is suppressed because the permission is tested just below.
     */
    @SuppressLint("MissingPermission")
    override fun getLastLocation(onSuccess: (Location?) -> Unit, onError: ((Exception) -> Unit)?) {
        if (LocationProvider.hasPermission(context)) {
            LocationServices.getFusedLocationProviderClient(context)
                .lastLocation
                .addOnSuccessListener {
                    // A null location is passed on unchanged.
                    onSuccess(it)
                }
                .addOnFailureListener {
                    onError?.invoke(it)
                }
        } else {
            onError?.invoke(RuntimeException("Location permissions were not granted"))
        }
    }

}
