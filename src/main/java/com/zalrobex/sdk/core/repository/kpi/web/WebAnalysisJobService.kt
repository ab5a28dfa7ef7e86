/*
 * Runs a single web analysis as a JobScheduler job. schedule replaces any pending job with a new
 * one that carries the URL and the settings JSON as extras. When the job starts, onStartJob reads
 * those extras and runs the analysis through WebViewWebAnalysisDataSource on a background thread.
 * A non-null result is saved through WebAnalysisRunner, and the job then finishes without being
 * retried.
 */
package com.zalrobex.sdk.core.repository.kpi.web

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.annotation.RequiresApi
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.WebAnalysisResult
import com.zalrobex.weplansdk.WebAnalysisRunner
import com.zalrobex.weplansdk.WebAnalysisSettings

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class WebAnalysisJobService: JobService() {

    companion object {

        fun schedule(context: Context, url: String, analysisSettings: WebAnalysisSettings) {
            try {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Both the cancel and the new job use id 3011, so at most one analysis of this
                // kind is pending and a later call replaces an earlier one.
                scheduler.cancel(3011)

                val builder = JobInfo.Builder(3011,
                    ComponentName(context, WebAnalysisJobService::class.java))
                    .setPersisted(false)
                    .setRequiresCharging(false)

                val bundle = PersistableBundle().apply {
                    putString("WebUrl", url)
                    putString("WebAnalysisSettings", analysisSettings.toJsonString())
                }

                scheduler.schedule(builder.setExtras(bundle).build())
            }
            catch (ex: Exception){ }
        }
    }

    private fun runAnalysis(url: String,
                            settings: WebAnalysisSettings,
                            callback: (WebAnalysisResult?) -> Unit) {
        try {
            // An exception thrown while the analysis starts is turned into callback(null), so the
            // job still reaches jobFinished.
            WebViewWebAnalysisDataSource(this).doAnalysis(url, settings) { callback(it) }
        }
        catch (ex: Exception){
            callback(null)
        }
    }

    private fun getAnalysisSettings(jobParameters: JobParameters): WebAnalysisSettings {
        val settings = jobParameters.extras.getString("WebAnalysisSettings")
        // A missing or absent settings extra falls back to WebAnalysisSettings.Default.
        return settings?.let { WebAnalysisSettings.fromJson(it) } ?: WebAnalysisSettings.Default
    }

    private fun saveResult(result: WebAnalysisResult) {
        try {
            WebAnalysisRunner.saveResult(this, result)
        }
        catch (ex: Exception){ }
    }

    private fun getUrl(jobParameters: JobParameters): String {
        // A missing URL becomes "", which makes onStartJob end the job at once.
        return jobParameters.extras.getString("WebUrl", "")
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the system to reschedule the job if it is stopped before jobFinished
        // is called.
        return true
    }

    override fun onStartJob(jobParameters: JobParameters?): Boolean {
        return try {
            Logger.Log.info("StartWeb Analysis Job")
            if (jobParameters != null) {
                val url = getUrl(jobParameters)
                val settings = getAnalysisSettings(jobParameters)
                if (url.isNotEmpty()) {
                    doAsync {
                        // The callback finishes the job in every case, including a null result;
                        // passing false means no retry.
                        runAnalysis(url, settings) {
                            it?.let { saveResult(it) }
                            jobFinished(jobParameters, false)
                        }
                    }

                    // Returning true tells the system that work continues after this method
                    // returns, so the job stays active until jobFinished is called.
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        catch (ex: Exception) {
            false
        }
    }
}
