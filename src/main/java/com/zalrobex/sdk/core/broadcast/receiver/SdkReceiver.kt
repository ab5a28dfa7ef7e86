/*
 * Carries the SDK's on/off switch as a broadcast. notifySdkEnabled and notifySdkDisabled send an
 * intent to this receiver with a boolean extra. onReceive saves that value under
 * AutoInitConditions.KEY_ENABLED and then starts or ends the controller through Sdk.Events.
 */
package com.zalrobex.sdk.core.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.zalrobex.sdk.core.domain.controller.sampling.SdkSamplingController
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.AutoInitConditions
import com.zalrobex.weplansdk.Sdk
import com.zalrobex.weplansdk.SdkStatus
import com.zalrobex.weplansdk.StateRefresher

/**
 * Runs in the SDK's process: on "enabled" it schedules the sampling job and starts the controller,
 * on "disabled" it removes the job and ends the controller. The state is saved here too, so this
 * process's settings follow the host's.
 */
class SdkReceiver : BroadcastReceiver() {

    companion object {
        private const val EXTRA_ENABLED = "sdkEnabled"

        /**
         * The intent names this receiver class directly, and its action is prefixed with the app's
         * package name.
         */
        private fun buildIntent(context: Context, enabled: Boolean): Intent =
            Intent(context, SdkReceiver::class.java)
                .setAction(context.applicationInfo.packageName + ".zalrobex.weplansdk.sdkReceiver")
                .putExtra(EXTRA_ENABLED, enabled)

        fun notifySdkEnabled(context: Context) = context.sendBroadcast(buildIntent(context, true))

        fun notifySdkDisabled(context: Context) = context.sendBroadcast(buildIntent(context, false))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without the extra are ignored, so a missing value is never read as false.
        if (!intent.hasExtra(EXTRA_ENABLED)) return
        val enabled = intent.getBooleanExtra(EXTRA_ENABLED, false)
        // Saved before any event is posted, so the preference already holds the new state when the
        // controller starts or ends.
        AppHostChecker.get(context).getPreferences().saveBooleanPreference(AutoInitConditions.KEY_ENABLED, enabled)
        if (enabled) {
            Logger.info("Sdk enabled")
            // Sampling is scheduled only on Lollipop and later; below that, the controller is
            // still started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) SdkSamplingController.schedule(context)
            Sdk.Events.Controller.post(SdkStatus.Start)
        } else {
            Logger.info("Sdk disabled")
            // The state is refreshed before End is posted.
            StateRefresher.refresh(context)
            Sdk.Events.Controller.post(SdkStatus.End)
        }
    }
}
