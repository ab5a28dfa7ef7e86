/*
 * Content provider whose onCreate runs at process start to start the SDK auto-starter and set up
 * date utilities and Firebase, plus a nested JobService that sends analytics at most once every 6
 * hours. The job works in two stages: a background block checks and updates the last-send
 * timestamp in host preferences and sets a flag, then a UI-thread block either finishes at once or
 * initializes and sends analytics, finishing in the send callback. Every call to jobFinished
 * passes false, so a run never asks to be rescheduled.
 */
package com.zalrobex.sdk.core.provider

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi

import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AnalyticsManager
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.SdkAutoStarter
import com.zalrobex.weplansdk.SdkType
import com.google.firebase.FirebaseApp
import com.google.firebase.perf.FirebasePerformance

class HeartbeatProvider: ContentProvider() {

    private companion object {}

    override fun onCreate(): Boolean {
        Logger.info("HeartbeatProvider Start")
        context?.also { validContext ->
            SdkAutoStarter.start(validContext)

            try {
                // A failure here is logged and ignored so that the Firebase setup below still
                // runs.
                WeplanDateUtils.init(validContext)
            } catch (e: Exception) {
                Logger.error(e, "Error initializing WeplanDateUtils")
            }

            try {
                FirebaseApp.initializeApp(
                    validContext,
                    SdkType.current().firebaseOptions(validContext)
                )
                // Performance collection is switched off right after initializing; any exception
                // from either call is swallowed, so onCreate still returns true.
                FirebasePerformance.getInstance().isPerformanceCollectionEnabled = false
            } catch (e: Exception) {}
        } ?: kotlin.run { Logger.info("HeartbeatProvider doesn't has valid context") }

        Logger.info("HeartbeatProvider End")

        // true tells Android the provider loaded, even when there was no context.
        return true
    }

    /**
     * No data is served: query returns null, insert an empty Uri, update and delete -1, and
     * getType a fixed label.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.parse("")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = -1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = -1

    override fun getType(uri: Uri): String = "heartbeat"

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class HeartbeatJobService : JobService() {

        companion object {}

        override fun onStartJob(params: JobParameters): Boolean {

            Logger.info("Starting Heartbeat Job")

            // onStartJob returns true right after scheduling this block, so the job stays open
            // until one of the jobFinished calls below.
            doAsync {
                // Stays false if the context is null, the 6-hour gate rejects, or the preferences
                // throw; in each case the UI stage finishes without sending.
                var send = false
                try {
                    applicationContext?.apply {
                        val pref = AppHostChecker.get(this).getPreferences()

                        // Send at most once every 6 hours
                        if (WeplanDate(pref.getLongPreference("heartbeat_last_timestamp", 0)).plusHours(6).isBeforeNow()) {

                            // The timestamp is stored before sending, so a failed send still
                            // blocks the next one for 6 hours; with the default 0 the first run
                            // always passes, since epoch plus 6 hours is long past.
                            pref.saveLongPreference("heartbeat_last_timestamp", WeplanDateUtils.nowMillis())
                            send = true
                        } else Logger.info("Skipping heartbeat")
                    }

                } catch (e: java.lang.Exception) { }

                uiThread {
                    try {
                        if (!send) {
                            Logger.info("Finishing Job not sending analytics (banTime)")
                            jobFinished(params, false)
                            return@uiThread
                        }

                        applicationContext?.also {
                            Logger.info("Init Analytics")
                            AnalyticsManager.init(it)
                            // The job is finished only from this callback, which keeps it alive
                            // while analytics are sent.
                            AnalyticsManager.send(it) {
                                Logger.info("Finishing Job after sending analytics")
                                jobFinished(params, false)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error(e, "Finishing Job after exception")
                        jobFinished(params, false)
                    }
                }
            }

            return true
        }

        override fun onStopJob(params: JobParameters): Boolean {
            // false means a run stopped by the system is not asked to be rescheduled.
            return false
        }

    }
}
