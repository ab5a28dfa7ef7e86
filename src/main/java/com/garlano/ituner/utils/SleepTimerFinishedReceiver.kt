/*
 * Receives the sleep timer's alarm broadcast, clears the timer state through
 * UserSleepTimerUseCase, and stops playback by sending a media-button STOP.
 */
package com.garlano.ituner.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.session.MediaButtonReceiver
import androidx.preference.PreferenceManager

class SleepTimerFinishedReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_STOP_TIMER = "com.tordato.action.ACTION_STOP_TIMER"

        /**
         * Builds an explicit intent with a fixed action. UserSleepTimerUseCase wraps it in a
         * PendingIntent both to set and to cancel the alarm, so the two must stay identical in
         * action and target.
         */
        fun intent(context: Context): Intent {
            val intent = Intent(context, SleepTimerFinishedReceiver::class.java)
            intent.action = ACTION_STOP_TIMER
            return intent
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        when (intent.action) {
            ACTION_STOP_TIMER -> {
                // The timer is over: its notification goes and the stored start time is cleared.
                UserSleepTimerUseCase.cancelSleepTimer(context, PreferenceManager.getDefaultSharedPreferences(context))
                // The stop goes through the app's media button receiver as an ACTION_STOP key
                // event, so the playing session handles it like a STOP press.
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP).send()
            }
        }
    }
}
