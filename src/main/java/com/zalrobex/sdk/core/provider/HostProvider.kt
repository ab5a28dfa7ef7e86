/*
 * Content provider run at process start that initializes date utilities and then, off the main
 * thread, schedules the periodic heartbeat job and decides whether to announce the SDK as enabled.
 * Scheduling needs API 21; it cancels any job with the same id before registering a persisted job
 * every 12 hours that runs HeartbeatProvider.HeartbeatJobService. The enabled broadcast goes out
 * only when AutoInitConditions pass and the notification kind is not a custom foreground one;
 * otherwise the code only logs. Each stage has its own try, so a scheduling failure does not stop
 * the enable check.
 */
package com.zalrobex.sdk.core.provider

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi

import com.zalrobex.sdk.core.broadcast.receiver.SdkReceiver
import com.zalrobex.sdk.core.domain.notification.controller.SdkNotificationKind
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AutoInitConditions
import com.zalrobex.weplansdk.NotificationSettings

class HostProvider: ContentProvider() {

    private companion object {
        /**
         * 1000 × 60 × 60 × 24 = 86,400,000 ms in one day; half of it is the job period.
         */
        private const val MILLIS_DAY = 1000L * 60L * 60L * 24L
    }

    override fun onCreate(): Boolean {
        Logger.info("HostProvider Start")
        context?.also { validContext ->

            try {
                WeplanDateUtils.init(validContext)
            } catch (e: Exception) {
                Logger.error(e, "Error initializing WeplanDateUtils")
            }

            // Work runs in the background so scheduling and condition checks do not hold up
            // onCreate, which returns right away.
            doAsync {

                //Configure Analytics Heartbeat
                try {

                    // Matches the RequiresApi on scheduleHeartbeatJob, since JobScheduler is only
                    // available from Lollipop.
                    if (OSVersionUtils.isGreaterOrEqualThanLollipop()) {
                        scheduleHeartbeatJob(validContext)
                    }

                } catch (e: Exception) {
                    Logger.error(e, "Error trying to configure heartbeat")
                }

               try {
                   when {
                       AutoInitConditions.areMet(validContext, true) -> {

                           // With a custom foreground notification the enabled broadcast is
                           // skipped.
                           when (isCustomForegroundNotification(validContext)) {
                               false -> {
                                   SdkReceiver.notifySdkEnabled(validContext)
                                   Logger.info("Notify sdk Enable from SdkProvider")
                               }
                               else -> {
                                   Logger.info("Not autoinitializing sdk because conditions are not met")
                               }
                           }
                       }
                       else -> {
                           Logger.info("Not autoinitializing sdk because conditions are not met")
                       }
                   }
               } catch (e: Exception) {
                   Logger.error(e, "Error initializing SDK")
               }
            }

        } ?: kotlin.run { Logger.info("HostProvider doesn't has valid context") }

        Logger.info("HostProvider End")

        // Returns true even when the context is null or the background work later fails.
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // No data is served: a null cursor, an empty Uri on insert, -1 from update and delete, and
        // a fixed label from getType.
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.parse("")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = -1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = -1

    override fun getType(uri: Uri): String = "host"

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scheduleHeartbeatJob(context: Context) {
        Logger.info("Start Scheduler")
        // The same id is used for cancel and schedule, so each process start replaces the job
        // rather than adding another one.
        val JOB_ID = 87727
        with(context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler) {

            // Cancelling first means the new settings below always take effect, even if a job with
            // this id was already scheduled.
            cancel(JOB_ID)

            val serviceComp = ComponentName(context, HeartbeatProvider.HeartbeatJobService::class.java)

            val builder = JobInfo.Builder(JOB_ID, serviceComp)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setRequiresCharging(false)
                    .setBackoffCriteria(JobInfo.MIN_BACKOFF_MILLIS, 0)
                    .setPeriodic(MILLIS_DAY / 2L)
                    .build()

            schedule(builder)
        }
    }

    private fun isCustomForegroundNotification(context: Context): Boolean {
        // Only the CustomForeground kind yields true; every other kind yields false.
        return when(NotificationSettings.get(context).getKind()) {
            is SdkNotificationKind.CustomForeground -> true
            else -> false
        }
    }
}
