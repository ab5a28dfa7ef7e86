/*
 * Merges volume callbacks into one VolumeChange and saves it on a background IO scope. Each call
 * cancels the pending save, extends or starts the buffered change, and launches a new save.
 */
package com.garlano.ituner.usecases.volume

import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.dependencies.crashreporter.CrashReporter
import com.garlano.mytuner.dataprovider.db.objects.AppVolumeChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserVolumeChangedUseCase(
    private val crashReporter: CrashReporter,
) {
    /**
     * Holds the change not yet handed to a save job; null means the next call starts a new change.
     */
    internal var buffer: VolumeChange? = null; private set
    private var saveDataJob: Job? = null
    private val saveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * @param normalizedVolume Volume change in the range [0, 1]
     */
    suspend operator fun invoke(normalizedVolume: Float) = withContext(Dispatchers.IO) {
        // Cancel not-yet-commited data
        saveDataJob?.cancel("Callback invoked")

        val lastBuffer = this@UserVolumeChangedUseCase.buffer
        // Keeps startDate and startVolume, so calls with 0.2 then 0.5 before any save runs give
        // start 0.2 and end 0.5.
        val nextBuffer = lastBuffer?.copy(
            endVolume = normalizedVolume,
        ) ?: VolumeChange.startNow(normalizedVolume)

        buffer = nextBuffer

        saveDataJob = saveScope.launch {
            // A job cancelled by a newer call stops here, leaving the buffer for that call to
            // extend.
            ensureActive()
            buffer = null
            saveToDatabase(nextBuffer)
        }
    }

    /**
     * Persist VolumeChange into database.
     */
    internal fun saveToDatabase(change: VolumeChange) {
        // Database failures go to the crash reporter as non-fatal instead of escaping the save
        // job.
        runCatching {
            AppVolumeChange.reportEvent(
                MyApplication.instance.daoSession,
                change.startDate,
                change.startVolume,
                change.endVolume,
            )
        }.getOrElse(crashReporter::reportNonFatal)
    }
}
