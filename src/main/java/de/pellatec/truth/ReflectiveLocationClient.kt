/*
 * Implements LocationClient by finding and invoking FusedLocationProviderClient methods through
 * reflection instead of calling them directly. Each interface method packs its arguments into a
 * map from value to declared parameter type and passes it to callReflective. callReflective
 * resolves the method on clientClass and invokes it on the lazily created fusedClient. Request
 * parameters are first turned into a LocationRequest by RequestBuilder, and a result that is not a
 * Task comes back as null.
 */
package de.pellatec.truth

import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.location.FusedLocationProviderClient

/**
 * Calls the fused location provider client through reflection.
 */
class ReflectiveLocationClient(private val context: Context) : LocationClient {

    /**
     * Created on first access by reflectively calling the static factory, which is why invoke gets
     * null as its target.
     */
    val fusedClient by lazy {
        LocationServices::class.java.getDeclaredMethod("getFusedLocationProviderClient", Context::class.java)
            .invoke(null, context)
    }

    /**
     * The provider object serves as the lazy initializer that supplies the class.
     */
    val clientClass by lazy(FusedClientClassProvider)

    /**
     * Each map key is an argument and its value is that argument's declared type; an empty map
     * selects the no-argument overload.
     */
    fun callReflective(methodName: String, params: Map<Any, Class<*>>): Task<*>? {
        val result = if (params.isEmpty()) {
            clientClass.getDeclaredMethod(methodName).invoke(fusedClient)
        } else {
            // mapOf keeps insertion order, so types and arguments line up with the target method's
            // parameter list in the order the callers wrote them.
            val paramTypes = params.values.toTypedArray()
            val args = params.keys.toTypedArray()
            clientClass.getDeclaredMethod(methodName, *paramTypes).invoke(fusedClient, *args)
        }
        // The safe cast turns a non-Task result into null rather than throwing.
        return runCatching { result as? Task<*> }
            .getOrElse { Tasks.forException<Any>(Exception(it)) }
    }

    override fun requestLocationUpdates(request: LocationRequestParams, intent: PendingIntent): Task<*>? {
        return callReflective("requestLocationUpdates", mapOf(
            toLocationRequest(request) to LocationRequest::class.java,
            intent to PendingIntent::class.java
        ))
    }

    override fun requestLocationUpdates(request: LocationRequestParams, callback: LocationCallback, looper: Looper): Task<*>? {
        return callReflective("requestLocationUpdates", mapOf(
            toLocationRequest(request) to LocationRequest::class.java,
            callback to LocationCallback::class.java,
            looper to Looper::class.java
        ))
    }

    override fun removeLocationUpdates(intent: PendingIntent): Task<*>? {
        return callReflective("removeLocationUpdates", mapOf(intent to PendingIntent::class.java))
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<*>? {
        return callReflective("removeLocationUpdates", mapOf(callback to LocationCallback::class.java))
    }

    override fun getCurrentLocation(priority: Int, token: CancellationToken): Task<*>? {
        // Int::class.java is the primitive int type, which is what the lookup needs for an int
        // parameter.
        return callReflective("getCurrentLocation", mapOf(priority to Int::class.java, token to CancellationToken::class.java))
    }

    override fun getLastLocation(): Task<*>? {
        return callReflective("getLastLocation", emptyMap())
    }

    fun toLocationRequest(request: LocationRequestParams): LocationRequest {
        return RequestBuilder.build(request)
    }

    companion object RequestBuilder {
        /**
         * Copies the required fields in a fixed order and sets the two optional fields only when
         * they are non-null; a ClassNotFoundException is rethrown wrapped in ReflectionException.
         */
        fun build(params: LocationRequestParams): LocationRequest {
            try {
                val builder = LocationRequest.create()
                builder.setInterval(params.interval)
                builder.setSmallestDisplacement(params.smallestDisplacement)
                builder.setPriority(params.priority)
                builder.setFastestInterval(params.fastestInterval)
                builder.setMaxWaitTime(params.maxWaitTime)
                params.expirationDuration?.let { builder.setExpirationDuration(it) }
                // The same request object is returned whether or not numUpdates was applied.
                return params.numUpdates?.let { builder.setNumUpdates(it); builder } ?: builder
            } catch (e: ClassNotFoundException) {
                throw ReflectionException(e)
            }
        }
    }

    object FusedClientClassProvider : () -> Class<*> {
        override fun invoke(): Class<*> = FusedLocationProviderClient::class.java
    }
}
