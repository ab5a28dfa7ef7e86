/*
 * Runnable that, when run, hands its intent to the receivers registered in this process.
 */
package com.garlano.mytuner.dataprovider.helpers

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Broadcasts one app event through the process-wide LocalBroadcastManager, where
 * EventsHelper.registerReceiver registers the receivers.
 */
class SendEventTask(private val context: Context, private val intent: Intent) : Runnable {
    override fun run() {
        // The application context lets the process-wide manager instance avoid holding on to a
        // shorter-lived context.
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }
}
