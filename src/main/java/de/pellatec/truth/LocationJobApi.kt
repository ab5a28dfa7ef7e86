package de.pellatec.truth

import android.location.Location
import kotlinx.coroutines.Job

interface LocationJobApi {
    suspend fun runJob()
    fun scheduleJob(request: JobRequest): Job
    suspend fun handleLocation(location: Location)
    suspend fun checkJob()
    suspend fun cancelJob()
}

data class JobRequest(val delayMillis: Long)
