/*
 * Handles the play action from the recent content notification. It checks the action, parses the
 * media ID extra, dismisses the notification and keeps the broadcast alive with goAsync. It then
 * connects to MediaService2 through a media browser connection. Once connected, the callback
 * starts playback of that media ID, reports the item position to analytics, disconnects and
 * finishes the pending broadcast result.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.MediaControllerCompat

import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId

import timber.log.Timber

class RecentContentActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent == null) return
        if (intent.action != ACTION_PLAY_ID) return

        val mediaIdAsStr = intent.getStringExtra(EXTRA_MEDIA_ID)
        // A missing or unparsable extra gives null, and the method then returns before the
        // notification is cancelled or any connection is made.
        val mediaId = MediaServiceMediaId.fromMediaId(mediaIdAsStr)

        if (mediaId == null) {
            Timber.d("Media ID is missing or invalid, cannot play recent content")
            return
        }

        RecentContentNotificationBuilder.cancelNotification(context)

        val pendingReceiver = goAsync()
        // Defaults to 0 when the sender left the position out; it is used only for the analytics
        // event.
        val itemPos = intent.getIntExtra(EXTRA_ITEM_PRECOMPUTED_POSITION, 0)

        val appContext = context.applicationContext
        val appConnection = MyMediaBrowserConnection(appContext, MediaService2::class.java)
        val connectionCallback = MediaServiceConnectionCallback(appConnection, pendingReceiver, mediaId, itemPos)
        appConnection.setConnectionListener(connectionCallback)
        appConnection.connect()
    }

    class MediaServiceConnectionCallback(
        var connection: MyMediaBrowserConnection,
        var pendingResult: PendingResult,
        val mediaId: MediaServiceMediaId,
        val itemPosition: Int
    ) : MyMediaBrowserConnection.ConnectionListener {
        /**
         * Makes finish idempotent, so disconnect and pendingResult.finish run at most once.
         */
        var isFinished = false

        override fun onConnected(controller: MediaControllerCompat) {
            controller.transportControls.playFromMediaId(mediaId.toMediaSessionId(), null)
            // Analytics failures are swallowed, so finish still runs after playback is requested.
            try {
                MyApplication.getInstance().analyticsManager.clickedSuggestionsNotificationPlayable(itemPosition)
            } catch (ignored: Throwable) {}
            finish()
        }

        override fun onDisconnected() {
        }

        fun finish() {
            if (isFinished) return
            isFinished = true
            connection.disconnect()
            pendingResult.finish()
        }
    }

    companion object {
        const val ACTION_PLAY_ID = "com.tordato.recentcontent.ACTION_PLAY_ID"
        const val EXTRA_MEDIA_ID = "com.tordato.recentcontent.EXTRA_MEDIA_ID"
        const val EXTRA_ITEM_PRECOMPUTED_POSITION = "com.tordato.recentcontent.EXTRA_ITEM_POSITION"
    }
}
