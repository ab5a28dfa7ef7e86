/*
 * Passes the system boot-completed broadcast to UserAlarmUseCase.onBootReceived; any other action,
 * or a null context, is only logged.
 */
package com.garlano.ituner.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("onReceive() was activated with action: ${intent?.action}")
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            if (context == null) return
            UserAlarmUseCase.onBootReceived(context)
        }
    }
}
