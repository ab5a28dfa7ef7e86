/*
 * Keeps a media Service's playback notification in step with whether the service runs in the
 * foreground. showForegroundNotification builds the notification through
 * MediaServiceNotificationManager, starts the service as a foreground service once, then promotes
 * it under id 34. showNonForegroundNotification drops foreground status and reposts the
 * notification as an ordinary one under the same id, so it stays visible. destroyNotification
 * removes the notification and stops the service. A private flag records which of these states was
 * last requested.
 */
package com.garlano.ituner.media.service2.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.garlano.ituner.media.service2.session.mapping.MediaServiceDisplayPlayable
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ForegroundNotificationHelper(
    private val service: Service,
    private val notificationManager: MediaServiceNotificationManager
) {

    /**
     * Set only by moveToForegroundIfNecessary and cleared by the other two public calls; it
     * records what this helper requested, not what the system reports.
     */
    private var isInForegroundState = false

    val isInForeground: Boolean
        get() = isInForegroundState

    companion object {
        /**
         * One id for both foreground and plain posts, so each post replaces the previous
         * notification instead of adding a second one.
         */
        private const val SERVICE_NOTIFICATION_ID = 34
    }

    init {
        FirebaseCrashlytics.getInstance().log("Creating notification helper")
    }

    fun showForegroundNotification(state: PlaybackStateCompat, info: MediaServiceDisplayPlayable) {
        val notification = notificationManager.getNotification(state, info)
        // After startForegroundService the platform expects startForeground to follow promptly,
        // which the next line does on every call.
        moveToForegroundIfNecessary()
        serviceCompatStartForeground(SERVICE_NOTIFICATION_ID, notification)
    }

    fun showNonForegroundNotification(state: PlaybackStateCompat, info: MediaServiceDisplayPlayable) {
        // DETACH drops foreground status but leaves the notification on screen, so the notify
        // below updates it in place.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH)
        isInForegroundState = false
        val notification = notificationManager.getNotification(state, info)
        notificationManager.notificationManager.notify(SERVICE_NOTIFICATION_ID, notification)
    }

    fun destroyNotification() {
        FirebaseCrashlytics.getInstance().log("Will call destroyNotification()")
        // REMOVE takes the notification down along with foreground status before the service stops
        // itself; one that showNonForegroundNotification detached is cancelled by its id.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        notificationManager.notificationManager.cancel(SERVICE_NOTIFICATION_ID)
        service.stopSelf()
        isInForegroundState = false
    }

    private fun moveToForegroundIfNecessary() {
        FirebaseCrashlytics.getInstance().log("Will call moveToForegroundIfNecessary()   wasInForeground=$isInForegroundState")

        // Only the first call in a foreground period starts the service; later calls go straight
        // to startForeground, which just refreshes the notification.
        if (!isInForegroundState) {
            ContextCompat.startForegroundService(service, Intent(service, service::class.java))
            isInForegroundState = true
        }
    }

    @SuppressLint("ForegroundServiceType")
    private fun serviceCompatStartForeground(notificationId: Int, notification: Notification) {
        // From API 29 the media-playback service type is passed explicitly; older versions have
        // only the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            service.startForeground(notificationId, notification)
        }
    }
}
