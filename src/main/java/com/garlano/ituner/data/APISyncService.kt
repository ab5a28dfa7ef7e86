/*
 * Runs a foreground service that refreshes the radio database from the server and uploads playback
 * statistics concurrently, then stops itself. onCreate posts an indeterminate progress
 * notification, and onStartCommand repeats startForeground but launches the sync on the IO
 * dispatcher only for the first start of each instance. The radio refresh is throttled by
 * second-based timestamps kept in settings, unless the stored content locale differs from the
 * device locale. Both jobs swallow their exceptions, so one failing job still lets the service
 * reach stopSelf.
 */
package com.garlano.ituner.data

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.os.ConfigurationCompat
import com.garlano.coreprovider.android.OSFixes
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.utils.NotificationChannelsHelper
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.db.objects.Setting
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.math.abs

/**
 * This service downloads Radios through the API
 * According to requestFrequency (UPDATE_INTERVAL is the default interval)
 * and sends the statistics for Analytics
 */
class APISyncService : Service() {

    /**
     * The SupervisorJob keeps one failed child from cancelling the others, and cancelling this
     * scope in onDestroy also cancels an unfinished sync.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This is per instance, so a new instance created after stopSelf starts at false and will sync
     * again.
     */
    private var intentHandled: Boolean = false
    /**
     * The system calls onCreate before onStartCommand, so this is assigned before onStartCommand
     * reads it.
     */
    private lateinit var notification: Notification

    override fun onCreate() {
        super.onCreate()
        NotificationChannelsHelper.initializeNotificationChannels(this)

        notification = createNotification()
        // Both startForeground calls use NOTIFICATION_ID, so the same notification is reused
        // rather than posted twice.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    private fun createNotification(): Notification {
        // setProgress(0, 0, true) shows an indeterminate bar with no percentage.
        return NotificationCompat.Builder(baseContext, "DEFAULT_NOTIFICATION_CHANNEL")
                .setContentTitle(getString(R.string.TRANS_UPDATING_CONTENT))
                .setSmallIcon(R.drawable.ic_status)
                .setProgress(0, 0, true)
                .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification)

        // Avoid processing several times the update
        if (!intentHandled) {
            intentHandled = true

            // Dispatchers.IO replaces the scope's Main dispatcher for the network and database
            // work, and the coroutine's own scope is passed so the async jobs become its children.
            serviceScope.launch(Dispatchers.IO) {
                sync(this)
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private suspend fun sync(backgroundScope: CoroutineScope) {
        // The two jobs run concurrently; each catches its own exceptions, so a failure in one job
        // does not cancel the other or the sync.
        val updateRadiosJob = backgroundScope.async {
            Timber.d("updating radios")

            updateRadios()
        }

        val updateStatsJob = backgroundScope.async {
            Timber.d("updating statistics")

            try {
                sendPlaybackStatistics()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //Wait for both operations to finish
        updateRadiosJob.join()
        updateStatsJob.join()

        Timber.d("stopping service")
        stopSelf()
    }

    private suspend fun updateRadios() {
        try {
            // Time is in seconds, the same unit as the stored timestamps and the companion
            // constants.
            val currentTime = System.currentTimeMillis() / 1000

            val daoSession = MyApplication.instance.daoSession
            val timestamp = Setting.getLongSetting(daoSession, "setting_key.server_timestamp", 0)
            // only send a new request to the server if 2 minutes have past from
            // previous request
            val lastRequested = Setting.getLongSetting(daoSession,
                    "setting_key.network_requests.last_requested", 0)
            val lastReceived = Setting.getLongSetting(daoSession,
                    "setting_key.network_requests.last_received", 0)
            val requestFrequency = Setting.getLongSetting(
                    daoSession,
                    "setting_key.network_requests.updated_data.time_interval",
                    UPDATE_INTERVAL
            )
            val locale = ConfigurationCompat.getLocales(resources.configuration)[0]
            // The simplified locale string is compared with the stored content locale and is also
            // sent to the server.
            val currentLocale = OSFixes.localeToSimplifiedString(locale!!)

            // When this is null or differs from currentLocale, both throttling checks are skipped,
            // so a language change forces a download.
            val contentLocale = Setting.getStringSetting(
                    daoSession,
                    "setting_key.current_locale",
                    null
            )

            // check how much time has passed from last request
            if (contentLocale != null && contentLocale == currentLocale) {
                // same language, check last requests

                val dif = abs(currentTime - lastRequested!!)
                // Because of abs, a lastRequested value in the future also counts as recent. For
                // example, lastRequested 1000 and currentTime 1100 give 100 < 120, so the method
                // returns.
                if (dif < NEW_UPDATE_DELAY) { // check two minutes
                    Timber.d("Less then 2 minutes since last request!")
                    return
                }

                val receivedDif = abs(currentTime - lastReceived!!)
                // The default is UPDATE_INTERVAL, 28800 s. Data received 10000 s ago gives 10000 <
                // 28800, so the method returns, and the log shows 28800 / 3600 = 8 hours.
                if (receivedDif < requestFrequency!!) {
                    val intervalHours = requestFrequency / 3600
                    Timber.d("Less then %d hours since last request!", intervalHours)
                    return
                }
            }

            try {
                // Waits 10 seconds before contacting the server.
                delay(START_DELAY_TIME)
            } catch (e: InterruptedException) {
            }

            val mode: String = AppSettingsManager.appCodename
            val clientVersion: String = MyApplication.instance.versionName
            // The stored server timestamp defaults to 0 when it was never saved.
            API.updateRadios(daoSession, timestamp!!, mode, clientVersion, currentLocale)

            // The event is sent only when updateRadios returned without throwing.
            EventsHelper.sendEvent(applicationContext, "com.garlano.mytuner.events.FINISH_UPDATE_DB")
        } catch (e: Exception) {
            // Swallowing the exception lets this async job finish normally, so sync still reaches
            // stopSelf.
            e.printStackTrace()
        }
    }

    private fun sendPlaybackStatistics() {
        val daoSession = MyApplication.instance.daoSession
        val mode: String = AppSettingsManager.appCodename
        val clientVersion: String = MyApplication.instance.versionName
        val playerToken = Preferences.getDeviceToken()
        // This runs on the IO coroutine, and any exception goes to the catch around the call in
        // sync.
        API.sendStatistics(daoSession, mode, clientVersion, playerToken, "")
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported, so the service can only be started.
        return null
    }

    companion object {
        private const val NOTIFICATION_ID = 128
        /**
         * 28800 seconds, used when no interval setting is stored.
         */
        private const val UPDATE_INTERVAL = (3600 * 8).toLong() // 8 hour time to ask for data
        /**
         * This is an Int number of seconds, compared against the Long time difference.
         */
        private const val NEW_UPDATE_DELAY = 60 * 2 // 2 minutes in seconds to allow a new update
        /**
         * Milliseconds, as delay expects.
         */
        private const val START_DELAY_TIME: Long = 10000 // 10 Seconds
    }
}
