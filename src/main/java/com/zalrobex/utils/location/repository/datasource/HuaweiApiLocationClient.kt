/*
 * Adapts the HMS fused location provider to the ApiLocationClient contract. Updates flow from one
 * lazily created HMS LocationCallback into whichever ApiLocationCallback was last passed to
 * requestLocationUpdates, and removeLocationUpdates clears that listener and unregisters the same
 * HMS callback. Private extensions turn WeplanLocationSettings into an HMS LocationRequest, and
 * results and locations are wrapped with the "hms" client tag. Availability and last-location
 * queries block on HMS tasks, except the callback variant, which awaits in the background and
 * delivers on the UI thread.
 */
package com.zalrobex.utils.location.repository.datasource

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultReadable
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.utils.location.repository.WrappedLocation
import com.huawei.hmf.tasks.Tasks
import com.huawei.hms.location.LocationAvailability
import com.huawei.hms.location.LocationCallback
import com.huawei.hms.location.LocationRequest
import com.huawei.hms.location.LocationResult
import com.huawei.hms.location.LocationServices

internal class HuaweiApiLocationClient(context: Context) : ApiLocationClient<LocationResult> {

    private val client by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * One instance serves every request, so the object passed to removeLocationUpdates is the same
     * one that was registered; null results and null availability events are dropped instead of
     * being forwarded.
     */
    private val clientLocationCallback: LocationCallback by lazy {
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                callback?.onLocationResult(locationResult)

            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                locationAvailability ?: return
                callback?.onLocationAvailabilityChange(
                    locationAvailability.isLocationAvailable
                )
            }
        }
    }

    /**
     * Only the latest listener is kept: a second requestLocationUpdates call replaces the first
     * listener, and later results go only to it.
     */
    private var callback: ApiLocationCallback<LocationResult>? = null

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        weplanLocationSettings: WeplanLocationSettings,
        locationCallBack: ApiLocationCallback<LocationResult>
    ) {
        this.callback = locationCallBack
        // Passing Looper.myLooper() ties callback delivery to the looper of the thread that makes
        // this call.
        client.requestLocationUpdates(
            weplanLocationSettings.toLocationRequest(),
            clientLocationCallback,
            Looper.myLooper()
        )
    }

    /**
     * The passed listener is not compared with the stored one; whatever listener is current is
     * cleared before the HMS callback is unregistered.
     */
    override fun removeLocationUpdates(locationCallback: ApiLocationCallback<LocationResult>) {
        this.callback = null
        client.removeLocationUpdates(clientLocationCallback)
    }

    override fun isLocationAvailable(): Boolean {
        // Blocks the calling thread until the task completes; a null value is reported as
        // unavailable.
        val value = Tasks.await(client.locationAvailability)
        return value?.isLocationAvailable ?: false
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation(): WeplanLocation? {
        // Tasks.await blocks the calling thread until the task finishes; when HMS has no last
        // location, the result is null rather than a wrapped location.
        val lastLocation = Tasks.await(client.lastLocation)
        return lastLocation?.let { location ->
            WrappedLocation(location, API_CLIENT)
        }
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation(callback: WeplanLocationCallback) {
        // The blocking await runs inside doAsync, and the result, which may be null, is then
        // handed to the callback through uiThread.
        doAsync {
            val lastLocation = Tasks.await(client.lastLocation)
            val weplanLocation = lastLocation?.let { location ->
                WrappedLocation(location, API_CLIENT)
            }

            uiThread {
                callback.onLatestLocationAvailable(weplanLocation)
            }
        }
    }

    override fun wrap(
        result: LocationResult,
        weplanLocationSettings: WeplanLocationSettings
    ): WeplanLocationResultReadable {
        return WrappedHuaweiLocationResult(result, weplanLocationSettings)
    }

    override fun getClientTag(): String  = API_CLIENT

    companion object {
        private const val API_CLIENT = "hms"
    }

    class WrappedHuaweiLocationResult(
        locationResult: LocationResult,
        override val settings: WeplanLocationSettings
    ) : WeplanLocationResultReadable {

        /**
         * Wrapping is deferred until first access, and the same wrapped object is returned on
         * every later read.
         */
        private val location: WeplanLocation by lazy {
            WrappedLocation(locationResult.lastLocation, API_CLIENT)
        }

        /**
         * Each raw location becomes its own WrappedLocation in the same order, and the list is
         * built once and then reused.
         */
        private val locations: List<WeplanLocation> by lazy {
            locationResult.locations.map {
                WrappedLocation(it, API_CLIENT)
            }
        }

        override val lastLocation: WeplanLocation
            get() = location
        override val locationList: List<WeplanLocation>
            get() = locations
    }

    /**
     * Each setting maps to one request field, for example maxEvents becomes numUpdates and
     * maxIntervalInMillis becomes maxWaitTime.
     */
    private fun WeplanLocationSettings.toLocationRequest(): LocationRequest {
        return LocationRequest().apply {
            priority = this@toLocationRequest.priority.toLocationRequestPriority()
            interval = intervalInMillis
            maxWaitTime = maxIntervalInMillis
            fastestInterval = minIntervalInMillis
            numUpdates = maxEvents
            setExpirationDuration(expirationDurationInMillis)
        }
    }

    /**
     * The when covers all four priorities without an else branch, so a new priority value must be
     * given its own HMS constant here.
     */
    private fun WeplanLocationSettings.LocationPriority.toLocationRequestPriority(): Int {
        return when (this) {
            WeplanLocationSettings.LocationPriority.HighAccuracy -> LocationRequest.PRIORITY_HIGH_ACCURACY
            WeplanLocationSettings.LocationPriority.BalancedPowerAccuracy -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            WeplanLocationSettings.LocationPriority.LowPower -> LocationRequest.PRIORITY_LOW_POWER
            WeplanLocationSettings.LocationPriority.NoPower -> LocationRequest.PRIORITY_NO_POWER
        }
    }
}
