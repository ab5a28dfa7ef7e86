/*
 * Fetches the device location from the fused location provider and reports it asynchronously
 * through a pair of callbacks. Both methods first check ACCESS_FINE_LOCATION at runtime. If it is
 * missing, they report a SecurityException through failureCallback and never call the provider. A
 * null location from the provider is turned into an Exception, so successCallback only receives a
 * non-null location. Provider failures are logged and passed on wrapped, with the original
 * exception kept as the cause.
 */
package com.quabebex.client.datacollectors

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource

/**
 * Collects device location information
 */
class LocationCollector(private val context: Context) {

    /**
     * Created once per collector and shared by both methods.
     */
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * The lint warning is suppressed because the permission check happens at runtime inside the
     * method, where lint cannot see it.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(successCallback: (Any?) -> Unit, failureCallback: (Exception) -> Unit) {
        // A fresh token source is made for each call, so the request is tied only to this
        // invocation.
        val cancellationTokenSource = CancellationTokenSource()

        // When permission is denied, only failureCallback runs, exactly once, and the method
        // returns before any provider request is made.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val exception = SecurityException("Permission ACCESS_FINE_LOCATION is not granted")
            Log.e("TgSdkMeasurementManager", "getCurrentLocation: Permission not granted.", exception)
            failureCallback(exception)
            return
        }

        // High accuracy asks for a fresh fix. The listeners run when the task completes, which is
        // after this method has already returned.
        fusedLocationClient.getCurrentLocation(
            LocationRequest.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        )
            .addOnSuccessListener { location ->
                if (location != null) {
                    successCallback(location)
                } else {
                    // The provider can succeed with no fix; that case is reported as a failure
                    // instead.
                    failureCallback(Exception("Current location is unavailable"))
                }
            }
            .addOnFailureListener { exception ->
                Log.e(
                    "TgSdkMeasurementManager",
                    "getCurrentLocation: Failed to fetch location.",
                    exception
                )
                // The message is prefixed and the provider's exception is kept as the cause.
                failureCallback(Exception("Failed to fetch current location: ${exception.message}", exception))
            }
    }

    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(successCallback: (Any?) -> Unit, failureCallback: (Exception) -> Unit) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val exception = SecurityException("Permission ACCESS_FINE_LOCATION is not granted")
            Log.e(
                "TgSdkMeasurementManager",
                "getLastKnownLocation: Permission not granted.",
                exception
            )
            failureCallback(exception)
            return
        }

        // Returns the provider's cached fix without requesting a new one; it is null when nothing
        // is cached.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                successCallback(location)
            } else {
                failureCallback(Exception("Last known location is unavailable"))
            }
        }.addOnFailureListener { exception ->
            Log.e(
                "TgSdkMeasurementManager",
                "getLastKnownLocation: Failed to fetch last known location.",
                exception
            )
            failureCallback(Exception("Failed to fetch last known location: ${exception.message}", exception))
        }
    }
}
