/*
 * Starts and cancels the sleep timer, which is an exact elapsed-realtime alarm delivering
 * SleepTimerFinishedReceiver's intent, plus an ongoing notification showing the stop time. Both
 * functions obtain the same PendingIntent from getPendingIntent, so cancelSleepTimer reaches the
 * alarm that startSleepTimer set. Cancelling also stores 0 under the started-timestamp key.
 */
package com.garlano.ituner.utils

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import com.garlano.itunerlib.R
import timber.log.Timber
import java.text.DateFormat
import java.util.Date

object UserSleepTimerUseCase {

    const val DEFAULT_DURATION_MINUTES = 15
    const val SLEEP_TIMER_NOTIFICATION_ID = 3

    fun cancelSleepTimer(context: Context, sharedPreferences: SharedPreferences) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = getPendingIntent(context)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        am.cancel(intent)
        // Besides removing the alarm, this cancels the PendingIntent itself, so it cannot be sent
        // any more.
        intent.cancel()
        notificationManager.cancel(SLEEP_TIMER_NOTIFICATION_ID)

        Timber.w("Cancel sleep timer")

        sharedPreferences.edit()
            .putLong(context.getString(R.string.pref_key_sleep_timer_started_timestamp), 0)
            .apply()
    }

    fun startSleepTimer(context: Context, sharedPreferences: SharedPreferences, expectedStopTimestamp: Long) {
        val intent = getPendingIntent(context)
        val durationMinutes = sharedPreferences.getInt(context.getString(R.string.pref_key_sleep_timer_duration),
            DEFAULT_DURATION_MINUTES)
        // The default of 15 minutes gives 15 * 60 * 1000 = 900000 ms after now.
        val durationMs = durationMinutes * 60 * 1000
        val expectedStopTime = SystemClock.elapsedRealtime() + durationMs

        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed realtime ignores wall-clock changes, and this call fires even while the device
        // is idle in Doze.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, expectedStopTime, intent)

        // The shown time comes from the caller's expectedStopTimestamp, not from the duration the
        // alarm uses, so the two agree only if the caller derives it from the same duration.
        val sdf = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(expectedStopTimestamp))
        // The notification is ongoing, so the user cannot swipe it away; cancelSleepTimer removes
        // it by SLEEP_TIMER_NOTIFICATION_ID.
        val notification = NotificationCompat.Builder(context, "DEFAULT_NOTIFICATION_CHANNEL")
            .setContentTitle(context.getString(R.string.TRANS_PREF_SLEEP_TIMER))
            .setContentText("Stopping at $sdf")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setOngoing(true)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(SLEEP_TIMER_NOTIFICATION_ID, notification)

        Timber.w("Sleep timer will stop at: $sdf")
    }

    private fun getPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            0x7345,
            SleepTimerFinishedReceiver.intent(context),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
