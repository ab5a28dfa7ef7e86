/*
 * Schedules a weekly or one-shot alarm clock and a snooze through AlarmManager, and reacts to the
 * broadcasts those alarms deliver. Each occurrence registers two alarm-clock PendingIntents back
 * to this receiver: one starts playback at the fire time, and one posts a reminder notification
 * shortly before it. Both are keyed by day, so each day can be set or cancelled on its own.
 * onReceive then starts the alarm service, shows or removes the reminder, and reschedules through
 * the companion's scheduleAlarm, so scheduling and delivery share the same actions, extras and
 * request codes. A one-shot alarm that fires or is dismissed turns the alarm preference off.
 */
package com.garlano.ituner.utils

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.format.DateFormat
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.preference.PreferenceManager
import com.garlano.ituner.application.activities.EditAlarmPlaceholderActivity
import com.garlano.ituner.media.service2.AlarmService
import com.garlano.ituner.media.service2.auto.CarModeUtils
import com.garlano.itunerlib.R
import timber.log.Timber
import java.util.Calendar

class AlarmScheduler : BroadcastReceiver() {

    companion object {
        private const val ACTION_ALARM_START = "AlarmScheduler.ACTION_ALARM_START"
        private const val ACTION_ALARM_NOTIF_SHOW = "AlarmScheduler.ACTION_ALARM_NOTIF_SHOW"
        private const val ACTION_ALARM_NOTIF_DISMISS = "AlarmScheduler.ACTION_ALARM_NOTIF_DISMISS"

        /**
         * Alarm request codes are 4096 plus the day, and reminder codes are 8192 plus the day.
         * With days from SNOOZE_DAY -1 to Saturday 7, alarms use 4095..4103 and reminders
         * 8191..8199, so every day and kind gets its own PendingIntent.
         */
        private const val REQUEST_CODE_ALARM = 1 shl 12
        private const val REQUEST_CODE_ALARM_NOTIF = 1 shl 13

        /**
         * Every reminder uses this one id, so a new reminder replaces the previous one and a
         * single cancel removes whichever is shown.
         */
        private const val NOTIFICATION_ID = 1

        private const val CHANNEL_ID = "AlarmChannelID"

        private const val EXTRA_WEEK_DAY = "AlarmScheduler.EXTRA_WEEK_DAY"
        private const val EXTRA_CALENDAR = "AlarmScheduler.EXTRA_CALENDAR"
        private const val EXTRA_CANCEL = "AlarmScheduler.EXTRA_CANCEL"

        @JvmStatic
        fun snoozeAlarm(context: Context) {
            // Snooze fires ten minutes from now on the whole minute. At 07:03:41 it is set for
            // 07:13:00, and scheduleAlarm puts its reminder at 07:04:00.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, 10)
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            scheduleAlarm(context, SNOOZE_DAY, calendar, forceNextWeek = false, cancelAlarm = false)
        }

        @JvmStatic
        fun scheduleAlarmForWeek(context: Context, selectedWeekDays: Set<String>, hour: Int, minute: Int, alarmEnabled: Boolean) {
            val calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            // The one-shot alarm is kept only when no week day is selected and the alarm is
            // enabled; otherwise it is cancelled.
            val cancelAlarm = selectedWeekDays.isNotEmpty() || !alarmEnabled
            scheduleAlarm(context, NONE_DAY, calendar, forceNextWeek = false, cancelAlarm = cancelAlarm)

            // Days are matched against the strings "1" to "7", which are Calendar.SUNDAY to
            // Calendar.SATURDAY. Reusing one calendar for every day works because scheduleAlarm
            // clones it before changing anything.
            for (weekDay in Calendar.SUNDAY..Calendar.SATURDAY) {
                calendar[Calendar.DAY_OF_WEEK] = weekDay
                scheduleAlarm(context, weekDay, calendar, forceNextWeek = false, cancelAlarm = !selectedWeekDays.contains(weekDay.toString()) || !alarmEnabled)
            }
        }

        fun cancelAllAlarms(context: Context) {
            // Passing every day with alarmEnabled false makes all eight calls cancel: the one-shot
            // slot and the seven week days. Hour and minute then have no effect.
            val week = setOf("1", "2", "3", "4", "5", "6", "7")
            scheduleAlarmForWeek(context, week, 0, 0, false)
        }

        @JvmStatic
        private fun showAlarmNotification(context: Context, weekDay: Int, showCalendar: Calendar) {
            val dismissIntent = Intent(context, AlarmScheduler::class.java).apply {
                action = ACTION_ALARM_NOTIF_DISMISS
                putExtra(EXTRA_WEEK_DAY, weekDay)
                putExtra(EXTRA_CALENDAR, showCalendar)
            }
            // The dismiss broadcast uses the bare day as request code and an action of its own, so
            // it does not collide with the alarm or reminder PendingIntents. FLAG_CANCEL_CURRENT
            // replaces any earlier one, so its extras match this reminder.
            val dismissPending =
                PendingIntent.getBroadcast(
                    context,
                    weekDay,
                    dismissIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            // The title reads "<alarm label>: <time>", with the time in the user's 12/24-hour
            // setting and the first locale of the current configuration.
            val timeFormat = DateFormat.getTimeFormat(context)
            val formattedTime = timeFormat.format(showCalendar.time)
            val appName = context.getString(R.string.TRANS_PREF_ALARM)
            val contentTitle = String.format(ConfigurationCompat.getLocales(context.resources.configuration)[0], "%s: %s", appName, formattedTime)
            val builder = NotificationCompat.Builder(context, "DEFAULT_NOTIFICATION_CHANNEL")
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(contentTitle)
                .addAction(0, context.getString(R.string.TRANS_GENERAL_DISMISS), dismissPending)

            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        }

        @JvmStatic
        private fun dismissAlarmNotification(context: Context) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }

        @JvmStatic
        private fun cancelAlarm(context: Context, weekDay: Int, showCalendar: Calendar) {
            scheduleAlarm(context, weekDay, showCalendar, forceNextWeek = false, cancelAlarm = true)
        }

        @JvmStatic
        private fun scheduleAlarm(
            context: Context,
            weekDay: Int,
            showCalendar: Calendar,
            forceNextWeek: Boolean,
            cancelAlarm: Boolean
        ) {
            // Working on a clone leaves the caller's calendar unchanged.
            val fireCalendar = showCalendar.clone() as Calendar
            val currentCalendar = Calendar.getInstance()

            // A week day that has already passed moves on one week, and forceNextWeek moves it
            // even when it is still ahead: Monday 07:00 dismissed at 06:10 on Monday becomes next
            // Monday 07:00. A one-shot or snooze time that has passed moves on one day.
            if (isWeekDay(weekDay)) {
                if (forceNextWeek || fireCalendar.before(currentCalendar)) {
                    fireCalendar.add(Calendar.WEEK_OF_YEAR, 1)
                }
            } else {
                if (fireCalendar.before(currentCalendar)) {
                    fireCalendar.add(Calendar.DAY_OF_YEAR, 1)
                }
            }

            // Notify an hour ahead, or 9 minutes ahead when that hour has already begun
            val notifCalendar = fireCalendar.clone() as Calendar
            notifCalendar.add(Calendar.HOUR_OF_DAY, -1)
            if (notifCalendar.before(currentCalendar)) {
                notifCalendar.add(Calendar.HOUR_OF_DAY, 1)
                notifCalendar.add(Calendar.MINUTE, -9)
            }

            // Only the one-shot alarm pulls a reminder that is still in the past up to now. For
            // 07:00 set at 06:55, the reminder at 06:51 becomes 06:55.
            if (weekDay == NONE_DAY && notifCalendar.before(currentCalendar)) {
                notifCalendar.timeInMillis = Calendar.getInstance().timeInMillis
            }

            // The stored extra is the adjusted fire time, so onReceive later gets back the exact
            // occurrence it is handling.
            val alarmIntent = getAlarmIntent(context, ACTION_ALARM_START, REQUEST_CODE_ALARM + weekDay, weekDay, fireCalendar, cancelAlarm)
            val alarmNotifIntent =
                getAlarmIntent(context, ACTION_ALARM_NOTIF_SHOW, REQUEST_CODE_ALARM_NOTIF + weekDay, weekDay, fireCalendar, cancelAlarm)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Cancelling also removes a shown reminder, whichever day it belongs to, since all
            // reminders share one id.
            if (cancelAlarm) {
                alarmManager.cancel(alarmIntent)
                alarmManager.cancel(alarmNotifIntent)
                dismissAlarmNotification(context)
            } else {
                // Both are alarm clocks. applicationIntent is the show intent that opens
                // EditAlarmPlaceholderActivity when the user taps the system's upcoming-alarm
                // entry.
                AlarmManagerCompat.setAlarmClock(alarmManager, fireCalendar.timeInMillis, applicationIntent(context), alarmIntent)
                AlarmManagerCompat.setAlarmClock(alarmManager, notifCalendar.timeInMillis, applicationIntent(context), alarmNotifIntent)
            }
        }

        @JvmStatic
        private fun getAlarmIntent(
            context: Context, intentAction: String, requestCode: Int, weekDay: Int, showCalendar: Calendar, cancelAlarm: Boolean
        ): PendingIntent {
            val intent = Intent(context, AlarmScheduler::class.java)
            intent.action = intentAction
            intent.putExtra(EXTRA_WEEK_DAY, weekDay)
            intent.putExtra(EXTRA_CALENDAR, showCalendar)
            intent.putExtra(EXTRA_CANCEL, cancelAlarm)

            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        @JvmStatic
        private fun applicationIntent(context: Context): PendingIntent {
            val editAlarmIntent = Intent(context, EditAlarmPlaceholderActivity::class.java)
            // A single fixed request code means every call replaces the same PendingIntent.
            return PendingIntent.getActivity(
                context,
                0x999,
                editAlarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        @JvmStatic
        private fun isWeekDay(weekDay: Int): Boolean {
            // Only 1..7 count as week days; NONE_DAY 0 and SNOOZE_DAY -1 lie outside
            // Calendar.SUNDAY..SATURDAY.
            return weekDay != SNOOZE_DAY && weekDay != NONE_DAY
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        // The action is checked before the extras are read because the calendar extra is cast to a
        // non-null Calendar, which throws when the extra is missing. Every intent this class
        // builds carries it.
        if (!isValidAction(intent.action)) return
        // A missing day falls back to -1, which equals SNOOZE_DAY.
        val weekDay = intent.getIntExtra(EXTRA_WEEK_DAY, -1)
        val showCalendar = intent.getSerializableExtra(EXTRA_CALENDAR) as Calendar
        val cancelAlarm = intent.getBooleanExtra(EXTRA_CANCEL, false)

        when (intent.action) {
            ACTION_ALARM_START -> {
                dismissAlarmNotification(context)
                startAlarmActivity(context)

                // Once the stored fire time has passed, scheduleAlarm moves a week day on one
                // week. A one-shot alarm instead turns the alarm preference off, and a snooze is
                // not repeated.
                rescheduleAlarm(context, weekDay, showCalendar, forceNextWeek = false)
            }
            ACTION_ALARM_NOTIF_SHOW -> {
                // The extra holds the flag the PendingIntent was built with, so a reminder from a
                // cancel request only clears the notification.
                if (cancelAlarm) {
                    dismissAlarmNotification(context)
                } else {
                    showAlarmNotification(context, weekDay, showCalendar)
                }
            }
            ACTION_ALARM_NOTIF_DISMISS -> {
                // Dismiss alarm
                dismissAlarmNotification(context)
                // Dismissing ahead of time cancels both pending broadcasts for that day.
                // forceNextWeek then skips this week's occurrence of a week day, even though its
                // fire time is still ahead.
                cancelAlarm(context, weekDay, showCalendar)

                rescheduleAlarm(context, weekDay, showCalendar, forceNextWeek = true)
            }
        }
    }

    /**
     * Snooze has no branch, so a fired or dismissed snooze is simply not repeated.
     */
    private fun rescheduleAlarm(context: Context, weekday: Int, showCalendar: Calendar, forceNextWeek: Boolean) {
        if (isWeekDay(weekday)) {
            scheduleAlarm(context, weekday, showCalendar, forceNextWeek, cancelAlarm = false)
        } else if (weekday == NONE_DAY) {
            PreferenceManager.getDefaultSharedPreferences(context)?.let {
                val editor = it.edit()
                editor.putBoolean(context.getString(R.string.pref_key_alarm), false)
                // commit writes synchronously, so the preference is off before onReceive returns.
                editor.commit()
            }
        }
    }

    private fun isValidAction(intentAction: String?): Boolean {
        return when (intentAction) {
            ACTION_ALARM_START, ACTION_ALARM_NOTIF_SHOW, ACTION_ALARM_NOTIF_DISMISS -> true
            else -> false
        }
    }

    private fun createNotificationChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        // The channel is created only when none exists under CHANNEL_ID; an existing one is reused
        // as it is.
        if (channel == null) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, "Alarm Channel", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = "Alerts that are displayed when the alarm is active"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            manager.createNotificationChannel(notificationChannel)
            Timber.d("createChannel: New channel created")
        } else {
            Timber.d("createChannel: Existing channel reused")
        }
    }

    private fun startAlarmActivity(context: Context) {
        // In car UI mode the alarm is only logged, and no service starts.
        if (CarModeUtils.isCarUiMode(context)) {
            Timber.d("Car mode detected, alarm will not play.")
        } else {
            createNotificationChannel(context)

            val i = Intent(context, AlarmService::class.java)
            // On API 26 and later, a service started this way must call startForeground soon
            // after, or the system stops the app.
            ContextCompat.startForegroundService(context, i)
        }
    }

}

/**
 * These file-level day codes lie outside Calendar's 1..7 range: 0 marks the one-shot alarm and -1
 * the snooze.
 */
private const val NONE_DAY = 0
private const val SNOOZE_DAY = -1
