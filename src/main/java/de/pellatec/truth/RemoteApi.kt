package de.pellatec.truth

interface RemoteApi {
    suspend fun fetchSettings(): ApiResult<TimingSettings>
    suspend fun sendLocation(location: LocationEvent, options: ApiRequest.Options): ApiResult<GeoResult>
}

sealed class ApiResult<out T> {
    data class Failure(val error: Throwable) : ApiResult<Nothing>()
}

class ApiRequest {
    class Options
}
