/*
 * Runs as a started foreground service that shows a high-priority alarm notification and asks the
 * media service to start alarm playback. onCreate gets the notification manager, makes sure the
 * alarm channel exists and promotes the service to the foreground. It then opens a media browser
 * connection. Once connected, the media controller receives one play-alarm command, and the
 * connection stays open until onDestroy closes it. Binding returns null, so the service is only
 * started and stopped.
 */
package com.garlano.ituner.media.service2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.IBinder
import android.text.format.DateFormat
import android.util.Log

import android.support.v4.media.session.MediaControllerCompat

import androidx.core.app.NotificationCompat
import androidx.core.os.ConfigurationCompat

import com.garlano.ituner.application.activities.AlarmActivity
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.itunerlib.R

import java.util.Calendar

class AlarmService : Service() {

    private lateinit var notificationManager: NotificationManager
    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection

    override fun onCreate() {
        super.onCreate()

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The order matters here. createChannel uses the manager set just above, and the channel
        // must exist before startForeground posts a notification on "AlarmChannel".
        createChannel()
        startForeground(35, buildNotification())
        launchAlarmOnMediaService()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closes the connection that launchAlarmOnMediaService opened during onCreate; that is the
        // only place this lateinit field is set.
        mediaBrowserConnection.disconnect()
    }


    private fun createChannel() {
        // An existing channel is kept unchanged, so the settings below apply only when the channel
        // is absent.
        val channelExists = notificationManager.getNotificationChannel("AlarmChannel") != null

        if (!channelExists) {
            val newChannel = NotificationChannel("AlarmChannel", "Alarm clock", NotificationManager.IMPORTANCE_HIGH)
            newChannel.description = "Alerts that are displayed when the alarm is active"
            newChannel.enableLights(true)
            newChannel.lightColor = Color.RED
            newChannel.enableVibration(true)
            // Android reads this pattern as alternating off and on durations in milliseconds,
            // starting with a 100 ms pause.
            newChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            // The channel itself plays no sound.
            newChannel.setSound(null, null)

            notificationManager.createNotificationChannel(newChannel)

            Log.d("AlarmService", "createChannel: New channel created")
        } else {
            Log.d("AlarmService", "createChannel: Existing channel reused")
        }
    }


    private fun buildNotification(): Notification {
        val ni = Intent(this, AlarmActivity::class.java)
        ni.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and refreshes
        // its extras. FLAG_IMMUTABLE stops the receiving side from modifying it.
        val ntfIntent = PendingIntent.getActivity(this, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        // Obtain the human-readable label for the alarm time
        val locale = ConfigurationCompat.getLocales(resources.configuration).get(0)
        // The label shows the current time, not a stored alarm time. At 07:30:45 it reads 7:30 AM
        // or 07:30, depending on the device's 12/24-hour setting.
        val c = Calendar.getInstance()
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0) // Just Hours:Minutes for this notification
        val timeFormat = DateFormat.getTimeFormat(this)
        val formattedTime = timeFormat.format(c.time)

        val alarmStatus = String.format(locale, "%s: %s", getString(R.string.TRANS_PREF_ALARM), formattedTime)


        val largeColorDrawable = R.mipmap.ic_launcher
        val largeIcon = BitmapFactory.decodeResource(resources, largeColorDrawable)

        val builder = NotificationCompat.Builder(this, "AlarmChannel")
                .setContentTitle(alarmStatus)
                .setSmallIcon(R.drawable.ic_status)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(ntfIntent, true)

        return builder.build()
    }

    private fun launchAlarmOnMediaService() {
        mediaBrowserConnection = MyMediaBrowserConnection(this, MediaService2::class.java)
        mediaBrowserConnection.setConnectionListener(object : MyMediaBrowserConnection.ConnectionListener {
            override fun onConnected(controller: MediaControllerCompat) {
                // Sent on each connection with no extras and no result receiver, leaving the
                // actual alarm playback to MediaService2.
                controller.sendCommand("COMMAND_PLAY_ALARM", null, null)
            }

            override fun onDisconnected() {
            }
        })

        mediaBrowserConnection.connect()
    }


}
