package de.pellatec.truth

import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

/**
 * An interface abstracting the core functionalities of a fused location provider client.
 * This allows for multiple implementations, such as the standard FusedLocationProviderClient
 * or one that calls it through reflection.
 */
interface LocationClient {

    companion object LocationClientFactory {
        /**
         * The check is a parameter so callers can replace the Play Services test; when it fails, a
         * no-op client is returned.
         */
        fun createClient(context: Context, check: () -> Boolean = { isPlayServicesAvailable(context) }): LocationClient {
            return if (!check()) {
                NoOpLocationClient()
            } else {
                try {
                    val client = LocationServices.getFusedLocationProviderClient(context)
                    // Touching the client here makes a linking mismatch surface now, inside the
                    // catch, rather than on a later call.
                    client.flushLocations()
                    FusedLocationClient(client)
                } catch (e: IncompatibleClassChangeError) {
                    // The linked client API does not match; fall back to reflective calls.
                    ReflectiveLocationClient(context)
                }
            }
        }

        /**
         * Only ConnectionResult.SUCCESS counts; any other status, including an outdated install,
         * yields false.
         */
        fun isPlayServicesAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }

    /**
     * Every operation returns a nullable Task, so callers must handle null as well as failed
     * tasks.
     */
    fun requestLocationUpdates(request: LocationRequestParams, intent: PendingIntent): Task<*>?
    fun requestLocationUpdates(request: LocationRequestParams, callback: LocationCallback, looper: Looper): Task<*>?
    fun removeLocationUpdates(intent: PendingIntent): Task<*>?
    fun removeLocationUpdates(callback: LocationCallback): Task<*>?
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<*>?
    fun getLastLocation(): Task<*>?
}
