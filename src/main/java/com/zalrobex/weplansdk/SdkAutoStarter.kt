/*
 * Schedules the sampling job only when three things hold: the device runs API 21 (Lollipop) or
 * later, the auto-init conditions are met, and no job is scheduled yet. Any Exception is logged
 * and swallowed, so a caller at process start never sees it fail, though an Error still
 * propagates.
 */
package com.zalrobex.weplansdk

import android.content.Context
import android.os.Build
import com.zalrobex.sdk.core.domain.controller.sampling.SdkSamplingController
import com.zalrobex.utils.logger.Logger

/** Puts the sampling job back when the SDK may run and the job is gone (process start, reboot). */
object SdkAutoStarter {
    fun start(context: Context) {
        try {
            // The && checks short-circuit in order, so AutoInitConditions and isScheduled are
            // never called below API 21, and schedule runs only after both pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                AutoInitConditions.areMet(context, false) &&
                !SdkSamplingController.isScheduled(context)
            ) {
                SdkSamplingController.schedule(context)
            }
        } catch (e: Exception) {
            Logger.error(e, "Error auto starting the sdk")
        }
    }
}
