/*
 * Acts as a client that does no work: every job method returns at once, and scheduling hands back
 * a new Job tied to no work. Storage, limiter and location fields are no-ops, and every remote
 * call fails with the given message.
 */
package de.pellatec.truth

import android.location.Location
import kotlinx.coroutines.Job

class GeoTruthClient(val message: String) : LocationJobApi {

    val storage: AdEventListener = NoOpStorage()

    // Every remote call fails with an error carrying [message].
    val fallbackSource: RemoteApi = object : RemoteApi {
        override suspend fun fetchSettings() = ApiResult.Failure(IllegalStateException(message))

        override suspend fun sendLocation(location: LocationEvent, options: ApiRequest.Options) =
            ApiResult.Failure(IllegalStateException(message))
    }

    /**
     * Every value is a default, so maxAgeMillis is the time this client was built.
     */
    val settings = TimingSettings.create()

    val limiter: Policy = NoOpLimiter()

    val locationSource: LocationRepository = NoOpLocationSource()

    override suspend fun runJob() {}
    override fun scheduleJob(request: JobRequest) = Job()
    override suspend fun handleLocation(location: Location) {}
    override suspend fun checkJob() {}
    override suspend fun cancelJob() {}
}
