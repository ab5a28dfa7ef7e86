/*
 * Schedules a persisted JobScheduler job and runs it in SdkSampleJobService, which starts the SDK
 * for a bounded window. schedule replaces any job under the same id and makes it repeat only when
 * the database can generate data; isScheduled looks for that id. On start, the service records the
 * trigger and work mode and posts Start if the repository allows it. Ten seconds later it posts
 * End and finishes the job, unless onStopJob has cancelled that pending end.
 */
package com.zalrobex.sdk.core.domain.controller.sampling

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.zalrobex.sdk.core.repository.sqlite.SdkDatabaseAvailability
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.ParamKey
import com.zalrobex.weplansdk.Sdk
import com.zalrobex.weplansdk.SdkRepository
import com.zalrobex.weplansdk.SdkRepositoryProvider
import com.zalrobex.weplansdk.SdkStatus
import com.zalrobex.weplansdk.SamplingTrigger
import com.zalrobex.weplansdk.UserPropertyKey

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
object SdkSamplingController {

    /**
     * Scans this app's pending jobs for the id that schedule uses.
     */
    fun isScheduled(context: Context): Boolean {
        val jobScheduler = context.getSystemService(
            Context.JOB_SCHEDULER_SERVICE
        ) as JobScheduler

        jobScheduler.allPendingJobs.forEach {
            if (it.id == 27071987) {
                return true
            }
        }

        return false
    }

    /**
     * Schedules the sampling job
     */
    fun schedule(context: Context) {
        Logger.Log.info("Start Scheduler")
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        // Cancelling first drops any pending run of an earlier job under this id before the new
        // one is set.
        jobScheduler.cancel(27071987)
        // Persisted keeps the job across reboots, and a linear backoff of 10000 ms makes retries
        // wait 10 s, 20 s, then 30 s after successive failures.
        val jobInfo: JobInfo.Builder = JobInfo.Builder(
                27071987, ComponentName(context, SdkSampleJobService::class.java)
            )
            .setPersisted(true)
            .setRequiresCharging(false)
            .setBackoffCriteria(10000L, JobInfo.BACKOFF_POLICY_LINEAR)

        // The job repeats every 15 × 60 × 1000 = 900000 ms only when data can be generated;
        // otherwise it is built as a one-off job.
        if (SdkDatabaseAvailability.canGenerateData(context)) {
            jobInfo.setPeriodic(15 * 60 * 1000L) // 15 minutes
        }

        jobScheduler.schedule(jobInfo.build())
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class SdkSampleJobService : JobService() {

        private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
        private val handler: Handler get() = handlerLazy.value

        private var jobParameters: JobParameters? = null

        private val repositoryLazy = lazy { SdkRepositoryProvider.getRepository(baseContext) }
        private val repository: SdkRepository
            get() = repositoryLazy.value

        /**
         * Called when the network connectivity changes
         */
        override fun onNetworkChanged(params: JobParameters) {
            Logger.Log.info("Network Change detected in JOB")
        }

        /**
         * The lazy makes every use return the same Runnable instance, and removeCallbacks in
         * onStopJob cancels only a post of that exact instance.
         */
        private val endJobLazy = lazy {
            Runnable {
                Logger.Log.info("End Limited Job")
                Sdk.Events.Controller.post(SdkStatus.End)
                try {
                    jobParameters?.let {
                        jobFinished(it, false)
                    }
                } catch (e: Exception) {
                    Logger.Log.error(e, "Error finishing job")
                }
            }
        }

        private val endJobRunnable: Runnable
            get() = endJobLazy.value

        private fun startLimitedJob(params: JobParameters?) {
            Logger.Log.info("Start Limited Job")
            jobParameters = params
            // The end is posted on the main looper before the start check, so the 10000 ms window
            // runs whatever the repository decides.
            handler.postDelayed(endJobRunnable, 10000L)
            repository.checkCanStart {
                if (it) {
                    Logger.Log.info("SdkController started from limited job")
                    Sdk.Events.Controller.post(SdkStatus.Start)
                } else {
                    // When the repository refuses, the job is finished at once and Start is never
                    // posted.
                    jobFinished(params, false)
                }
            }
        }

        /**
         * On Job Start we allow Job to run
         */
        override fun onStartJob(params: JobParameters?): Boolean {
            Logger.Log.info("Job Started")
            SamplingTrigger.setCurrent(SamplingTrigger.JobScheduler)
            AppHostChecker.get(this).getConfigEditor().also {
                it.setDefaultParams {
                    put(ParamKey.SdkWorkMode, SamplingTrigger.JobScheduler.toValue())
                }
                it.setUserProperties {
                    put(UserPropertyKey.SdkWorkMode, SamplingTrigger.JobScheduler.toValue())
                }
            }
            startLimitedJob(params)
            // Returning true tells the system the work goes on after this call, so the job stays
            // open until jobFinished is called.
            return true
        }

        /**
         * Cancels the pending end of the limited job
         */
        override fun onStopJob(params: JobParameters?): Boolean {
            Logger.Log.info("OnStopJob called")
            try {
                handler.removeCallbacks(endJobRunnable)
            } catch (e: Exception) {
                Logger.Log.error(e, "Error trying to remove future job end")
            }
            // Returning true asks the system to reschedule the stopped job using the backoff set
            // in schedule.
            return true
        }
    }
}
