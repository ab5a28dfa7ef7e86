package de.pellatec.truth

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

/**
 * Calls the fused location provider client directly.
 */
@SuppressLint("MissingPermission")
class FusedLocationClient(private val client: FusedLocationProviderClient) : LocationClient {
    override fun requestLocationUpdates(request: LocationRequestParams, intent: PendingIntent): Task<*>? =
        client.requestLocationUpdates(ReflectiveLocationClient.build(request), intent)

    override fun requestLocationUpdates(request: LocationRequestParams, callback: LocationCallback, looper: Looper): Task<*>? =
        client.requestLocationUpdates(ReflectiveLocationClient.build(request), callback, looper)

    override fun removeLocationUpdates(intent: PendingIntent): Task<*>? = client.removeLocationUpdates(intent)

    override fun removeLocationUpdates(callback: LocationCallback): Task<*>? = client.removeLocationUpdates(callback)

    override fun getCurrentLocation(priority: Int, token: CancellationToken): Task<*>? = client.getCurrentLocation(priority, token)

    override fun getLastLocation(): Task<*>? = client.lastLocation
}

/**
 * Used without Play services: nothing is requested and every call gives null.
 */
class NoOpLocationClient : LocationClient {
    override fun requestLocationUpdates(request: LocationRequestParams, intent: PendingIntent): Task<*>? = null
    override fun requestLocationUpdates(request: LocationRequestParams, callback: LocationCallback, looper: Looper): Task<*>? = null
    override fun removeLocationUpdates(intent: PendingIntent): Task<*>? = null
    override fun removeLocationUpdates(callback: LocationCallback): Task<*>? = null
    override fun getCurrentLocation(priority: Int, token: CancellationToken): Task<*>? = null
    override fun getLastLocation(): Task<*>? = null
}
