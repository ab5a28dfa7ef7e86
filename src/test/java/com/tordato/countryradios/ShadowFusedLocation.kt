/*
 * Replaces LocationServices.getFusedLocationProviderClient with a dynamic proxy over the real
 * client, answering getLastLocation itself and forwarding every other method. The real client
 * comes through Robolectric's reflector with @Direct, which calls the original static method
 * rather than this shadow, so the call doesn't recurse into itself.
 */
package com.tordato.countryradios

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Static
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Test shadow, the stand-in for Play services' fused location, which the Robolectric host lacks (its
 * client fails with SERVICE_INVALID): the client's last location is the device's newest fix among
 * its location providers (the host's LocationManager, where AppDriver's `location:<lat>,<lon>` step
 * puts a GPS fix), or none; its other calls go to the real client.
 */
@Implements(LocationServices::class)
class ShadowFusedLocation {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val real = reflector(Real::class.java).getFusedLocationProviderClient(context)
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                if (method.name == "getLastLocation") {
                    // Asks every provider for its last fix, skips providers without one and picks
                    // the newest by elapsedRealtimeNanos; with no fix at all, the task still
                    // succeeds, with a null location.
                    val locations = context.getSystemService(LocationManager::class.java)
                    Tasks.forResult(locations.allProviders.mapNotNull { locations.getLastKnownLocation(it) }.maxByOrNull { it.elapsedRealtimeNanos })
                } else try {
                    // Calls with no arguments arrive with args null, hence the empty array.
                    method.invoke(real, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    // Unwraps the reflective wrapper so callers see the exception the real client
                    // threw.
                    throw e.targetException
                }
            } as FusedLocationProviderClient
        }
    }

    @ForType(LocationServices::class)
    interface Real {
        @Static @Direct
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient
    }
}
