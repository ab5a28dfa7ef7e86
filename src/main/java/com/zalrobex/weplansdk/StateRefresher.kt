/*
 * Re-checks the auto-start conditions. When they hold, SdkAutoStarter starts the SDK. Otherwise an
 * already scheduled sampling job is cancelled through JobScheduler, and nothing happens if none is
 * scheduled.
 */
package com.zalrobex.weplansdk

import android.app.job.JobScheduler
import android.content.Context
import com.zalrobex.sdk.core.domain.controller.sampling.SdkSamplingController

/** Brings the sampling job in line with the enabled state: started when enabled, removed when not. */
object StateRefresher {
    /** SdkSamplingController's job. */
    private const val SAMPLING_JOB_ID = 27071987

    fun refresh(context: Context) {
        if (AutoInitConditions.areMet(context, false)) {
            SdkAutoStarter.start(context)
        } else if (SdkSamplingController.isScheduled(context)) {
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
                .cancel(SAMPLING_JOB_ID)
        }
    }
}
