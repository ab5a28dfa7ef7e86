/*
 * Schedules a single wake-up alarm that later fires the recent-content broadcast, with the delay
 * taken from the notification suggestion parameters. Each call first cancels any pending alarm
 * that uses the same request code and receiver intent, so at most one alarm is queued.
 */
package com.tordato.countryradios.notifications.recentcontent

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.os.SystemClock
import androidx.core.app.AlarmManagerCompat
import com.garlano.ituner.usecases.playables.suggestions.GetNotificationSuggestionsUseCase
import com.google.firebase.crashlytics.FirebaseCrashlytics

object RecentContentAlarmScheduler {
    /**
     * Both PendingIntent builders below use this code, and cancel can find the scheduled alarm
     * only because the two match.
     */
    private const val PENDING_INTENT_CODE = 1143

    fun scheduleSuggestedNotification(application: Application) {
        runCatching {
            val delay =
                GetNotificationSuggestionsUseCase.getSuggestionsParameters().scheduleDelaySeconds

            val am = application.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val cancelIntent = getCancelIntent(context = application)
            cancelIntent?.let { am.cancel(it) }

            // A negative delay turns scheduling off: the earlier alarm is already cancelled and
            // nothing new is set.
            if (delay < 0) return

            // The trigger uses elapsed realtime, so a delay of 30 gives now plus 30,000 ms. It
            // keeps counting through sleep and ignores wall-clock changes.
            val in30Seconds = SystemClock.elapsedRealtime() + (delay * 1000L)
            AlarmManagerCompat.setAndAllowWhileIdle(
                am,
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                in30Seconds,
                getAlarmIntent(context = application)
            )
        }.onFailure {
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    fun getAlarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        PENDING_INTENT_CODE,
        RecentContentAlarmReceiver.alarmIntent(context),
        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Returns null when no matching alarm intent currently exists
    fun getCancelIntent(context: Context): PendingIntent? = PendingIntent.getBroadcast(
        context,
        PENDING_INTENT_CODE,
        RecentContentAlarmReceiver.alarmIntent(context),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    )
}
