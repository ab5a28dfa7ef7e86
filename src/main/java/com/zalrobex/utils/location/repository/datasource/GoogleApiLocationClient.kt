/*
 * Adapts the Play services fused location provider to the ApiLocationClient interface.
 * requestLocationUpdates converts WeplanLocationSettings into a LocationRequest and registers one
 * lazily built LocationCallback, which forwards results and availability changes to the
 * ApiLocationCallback stored most recently. removeLocationUpdates clears that stored callback and
 * unregisters the same LocationCallback. The synchronous queries block on Play services tasks,
 * while the callback form of getLastLocation waits in the background and delivers on the UI
 * thread. Every location handed out is wrapped with the "gms" tag.
 */
package com.zalrobex.utils.location.repository.datasource

import android.Manifest.permission
import android.content.Context
import androidx.annotation.RequiresPermission
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultReadable
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings.LocationPriority
import com.zalrobex.utils.location.repository.WrappedLocation
import com.zalrobex.utils.logger.Logger
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ExecutionException

class GoogleApiLocationClient(context: Context) : ApiLocationClient<LocationResult> {

    companion object {
        private const val CLIENT = "gms"
    }

    private val client: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Built once and reused for both registering and removing, so removal unregisters the exact
     * object that was registered. It reads callback at delivery time, so events arriving after
     * removal reach no one.
     */
    private val clientLocationCallback: LocationCallback by lazy {
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                callback?.onLocationResult(locationResult)
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                callback?.onLocationAvailabilityChange(locationAvailability.isLocationAvailable)
            }
        }
    }

    private var callback: ApiLocationCallback<LocationResult>? = null

    @RequiresPermission(anyOf = [permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION])
    override fun requestLocationUpdates(weplanLocationSettings: WeplanLocationSettings, locationCallBack: ApiLocationCallback<LocationResult>) {
        Logger.Log.info("Request Location Updates -> ${weplanLocationSettings.toJsonString()}")
        callback = locationCallBack
        client.requestLocationUpdates(weplanLocationSettings.toLocationRequest(), clientLocationCallback, null)
    }

    override fun removeLocationUpdates(locationCallback: ApiLocationCallback<LocationResult>) {
        // The argument is not compared with the stored callback; removal always clears the single
        // stored callback.
        callback = null
        client.removeLocationUpdates(clientLocationCallback)
    }

    @RequiresPermission(anyOf = [permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION])
    override fun isLocationAvailable(): Boolean {
        // Blocks the calling thread until the task completes, so it must not run on the main
        // thread.
        val locationAvailability = Tasks.await(client.locationAvailability)
        // A null availability result counts as unavailable.
        return locationAvailability?.isLocationAvailable ?: false
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    @RequiresPermission(anyOf = [permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION])
    override fun getLastLocation(): WeplanLocation? {
        // Blocks like isLocationAvailable. A null last location yields null, and a failed task
        // surfaces as ExecutionException.
        return Tasks.await(client.lastLocation)?.let { WrappedLocation(it, CLIENT) }
    }

    @RequiresPermission(anyOf = [permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION])
    override fun getLastLocation(callback: WeplanLocationCallback) {
        // The blocking wait runs off the calling thread, then the result, which may be null, goes
        // to the callback on the UI thread.
        doAsync {
            val weplanLocation = Tasks.await(client.lastLocation)?.let { WrappedLocation(it, CLIENT) }
            uiThread {
                callback.onLatestLocationAvailable(weplanLocation)
            }
        }
    }

    override fun wrap(result: LocationResult, weplanLocationSettings: WeplanLocationSettings): WeplanLocationResultReadable {
        return WrappedGoogleLocationResult(result, weplanLocationSettings)
    }

    override fun getClientTag(): String {
        return CLIENT
    }


    /**
     * Copies each settings field onto the request, with maxEvents becoming numUpdates. For
     * example, intervalInMillis 10000 with maxIntervalInMillis 60000 lets the provider batch up to
     * six fixes into one delivery.
     */
    private fun WeplanLocationSettings.toLocationRequest(): LocationRequest {
        return LocationRequest.create().apply {
            priority = this@toLocationRequest.priority.toLocationRequestPriority()
            interval = intervalInMillis
            maxWaitTime = maxIntervalInMillis
            fastestInterval = minIntervalInMillis
            numUpdates = maxEvents
            setExpirationDuration(expirationDurationInMillis)
        }
    }

    private fun LocationPriority.toLocationRequestPriority(): Int {
        // The when is exhaustive over the four LocationPriority values, so any new value needs a
        // branch here.
        return when (this) {
            LocationPriority.NoPower -> LocationRequest.PRIORITY_NO_POWER
            LocationPriority.BalancedPowerAccuracy -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            LocationPriority.LowPower -> LocationRequest.PRIORITY_LOW_POWER
            LocationPriority.HighAccuracy -> LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    /**
     * Pairs a LocationResult with the settings that produced it. Both location views are converted
     * on first access and cached afterwards.
     */
    class WrappedGoogleLocationResult(
        locationResult: LocationResult,
        override val settings: WeplanLocationSettings
    ) : WeplanLocationResultReadable {
        private val location: WeplanLocation? by lazy {
            // A missing lastLocation is logged and exposed as null instead of throwing.
            locationResult.lastLocation?.let { WrappedLocation(it, CLIENT) } ?: run {
                Logger.Log.info("Null Location, would crash here!")
                null
            }
        }

        override val lastLocation: WeplanLocation?
            get() = location

        private val locations: List<WeplanLocation> by lazy {
            // Keeps the provider's order and wraps each fix with the gms tag.
            locationResult.locations.map { WrappedLocation(it, CLIENT) }
        }

        override val locationList: List<WeplanLocation>
            get() = locations
    }

}
