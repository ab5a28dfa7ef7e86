/*
 * Listens for Data Saver changes and refreshes the SDK state on each one; get hands out one
 * instance per application context, and start registers the receiver once.
 */
package com.zalrobex.weplansdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.zalrobex.utils.logger.Logger

/**
 * From Nougat, background data can be restricted for the app (Data Saver): on each change the
 * SDK's state is refreshed.
 */
@RequiresApi(Build.VERSION_CODES.N)
class NougatController private constructor(private val context: Context) {

    /**
     * Makes start idempotent per instance; a new instance from get registers again when started.
     */
    private var started = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.info("Background restriction changed")
            // Uses the broadcast's context parameter, which shadows the constructor's field.
            StateRefresher.refresh(context)
        }
    }

    fun start() {
        if (started) return
        started = true
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
    }

    companion object {
        @Volatile
        private var instance: NougatController? = null

        /** One per application context (a new one when the application changes, as in tests). */
        fun get(context: Context): NougatController {
            val appContext = context.applicationContext ?: context
            // Double-checked locking: the volatile read skips the lock in the common case, and the
            // second check inside the lock stops two threads from each creating an instance for
            // the same context.
            return instance?.takeIf { it.context === appContext } ?: synchronized(this) {
                instance?.takeIf { it.context === appContext } ?: NougatController(appContext).also { instance = it }
            }
        }
    }
}
