package de.pellatec.truth

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import de.pellatec.truth.components.receiver.UpdateReceiver
import de.pellatec.truth.external.GeoTruth
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Location-truth collection: keeps the backend settings fresh, requests location updates for
 * [UpdateReceiver] and sends each location to the backend when [ThrottlePolicy] allows. Runs only
 * while the SDK is enabled and the backend settings enable it.
 */
internal class TruthJobApi(
    private val context: Context,
    private val store: PreferenceStore,
    private val api: SettingsStore,
    private val network: LocationSource,
    private val locationClient: LocationClient
) : LocationJobApi {

    override fun scheduleJob(request: JobRequest): Job = CoroutineScopeProvider.scope.launch {
        delay(request.delayMillis)
        runJob()
    }

    override suspend fun runJob() {
        if (store.getCanShow() != true) return
        val settings = currentSettings()
        if (!settings.enabled || requestMode() == null) {
            cancelJob()
            return
        }
        runCatching { locationClient.requestLocationUpdates(settings.toRequestParams(), updateIntent()) }
        // A periodic check keeps settings and updates current while the app is not running.
        awaitWorkManager(context, settings.timeoutMillis, 1000L)?.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<TruthWorker>(settings.intervalSettingA, TimeUnit.MILLISECONDS).build()
        )
    }

    override suspend fun checkJob() {
        if (store.getCanShow() == true) runJob() else cancelJob()
    }

    override suspend fun cancelJob() {
        runCatching { locationClient.removeLocationUpdates(updateIntent()) }
        getWorkManager(context)?.cancelUniqueWork(WORK_NAME)
    }

    override suspend fun handleLocation(location: Location) {
        if (store.getCanShow() != true) return
        val mode = requestMode() ?: return
        val settings = currentSettings()
        if (!settings.enabled || !ThrottlePolicy(settings, store).isExceededFor(mode)) return
        val event = LocationEvent(
            location.latitude,
            location.longitude,
            network.priority.priority,
            network.state.value,
            UUID.randomUUID().toString()
        )
        if (call { api.saveReport(event, null) } is ResultState.SuccessState) {
            store.shouldRetry(event.timestamp, mode)
            store.isAdReady(GeoResult(event.id, event.timestamp))
        }
    }

    /**
     * Stored settings until they are older than intervalSettingB, then the backend's; defaults
     * (collection off) while neither is had.
     */
    private suspend fun currentSettings(): TimingSettings {
        if (ThrottlePolicy(TimingSettings.create(), store).isExceeded()) {
            val result = call { api.loadReport() }
            (result as? ResultState.SuccessState)?.data
                ?.let { runCatching { it.parseSyncConfig() }.getOrNull() }
                ?.let { store.isValidResponse(it) }
        }
        return store.getResult() ?: TimingSettings.create()
    }

    // A failure while signing (e.g. a missing key) counts like a failed call.
    private inline fun call(block: () -> ResultState) =
        runCatching(block).getOrElse { ResultState.ErrorState2(it) }

    private fun requestMode(): RequestMode? {
        val fine = AndroidUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = AndroidUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return when {
            fine && coarse -> RequestMode.COARSE_AND_FINE
            fine -> RequestMode.FINE_ONLY
            coarse -> RequestMode.COARSE_ONLY
            else -> null
        }
    }

    private fun updateIntent(): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(
            context, 0, AndroidUtils.createComponentIntent(context, UpdateReceiver.ACTION_UPDATE, UpdateReceiver::class.java), flags
        )
    }

    // retryCount's default, 102, is the fused provider's balanced-power priority.
    private fun TimingSettings.toRequestParams() = LocationRequestParams(
        interval = intervalSettingA,
        smallestDisplacement = distanceThreshold,
        priority = retryCount,
        fastestInterval = intervalSettingF,
        maxWaitTime = intervalSettingG,
        numUpdates = null,
        expirationDuration = null
    )

    companion object {
        const val WORK_NAME = "de.pellatec.truth.check"
    }
}

/**
 * The periodic check that [TruthJobApi.runJob] keeps in WorkManager.
 */
class TruthWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        GeoTruth.jobApi(applicationContext).checkJob()
        return Result.success()
    }
}
