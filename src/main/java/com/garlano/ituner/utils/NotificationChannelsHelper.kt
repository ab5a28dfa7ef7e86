/*
 * Creates the app's single notification channel once, on versions that have channels.
 */
package com.garlano.ituner.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.garlano.itunerlib.R

/** Creates the general channel used by the alarm reminder, the sleep timer and the content sync. */
object NotificationChannelsHelper {
    /**
     * Channel id; notifications meant for this channel must be posted with the same string.
     */
    const val DEFAULT_NOTIFICATION_CHANNEL = "DEFAULT_NOTIFICATION_CHANNEL"

    @JvmStatic
    fun initializeNotificationChannels(context: Context) {
        // Notification channels exist only from Android 8 (O), so on earlier versions there is
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel already exists, so repeated calls leave the existing
        // channel as it is.
        if (manager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL) != null) return
        // The channel takes the app name as its user-visible name and default importance.
        manager.createNotificationChannel(
            NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
