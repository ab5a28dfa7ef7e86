/*
 * Reads the wake-up alarm settings from the default shared preferences and hands them to
 * AlarmScheduler. It is called again on app start and after boot so the alarm is re-armed. It also
 * reports the alarm time to analytics and answers whether the notification and exact-alarm
 * permissions are granted, opening the system screen for the exact-alarm grant when asked.
 */
package com.garlano.ituner.utils

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.preference.TimePreference
import com.garlano.itunerlib.R

/**
 * The user's wake-up alarm as stored in the settings (on/off, "HH:mm" time, week days "1".."7"),
 * armed through [AlarmScheduler].
 */
object UserAlarmUseCase {

    /**
     * Used when no time is stored, and also when the stored value reads back as null.
     */
    private const val DEFAULT_TIME = "08:00"

    /** Arms (or clears) the alarm slots from the stored settings. */
    @JvmStatic
    fun scheduleAlarm(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val enabled = prefs.getBoolean(context.getString(R.string.pref_key_alarm), false)
        // A missing day set becomes empty rather than null.
        val days = prefs.getStringSet(context.getString(R.string.pref_key_alarm_days), null) ?: emptySet()
        val time = prefs.getString(context.getString(R.string.pref_key_alarm_time), DEFAULT_TIME) ?: DEFAULT_TIME
        // The arm flag is false when the alarm is off or when exact alarms are not allowed, so
        // both cases go through the same call.
        AlarmScheduler.scheduleAlarmForWeek(
            context, days, TimePreference.getHour(time), TimePreference.getMinute(time),
            enabled && canSetExactAlarmsOrTimers(context),
        )
    }

    /** Alarms survive app updates and process restarts only if armed again. */
    @JvmStatic
    fun onApplicationCreated(context: Context) = scheduleAlarm(context)

    /** The system drops every alarm on reboot. */
    @JvmStatic
    fun onBootReceived(context: Context) = scheduleAlarm(context)

    @JvmStatic
    fun setAnalyticsUserProperty(context: Context, analyticsManager: AnalyticsManager2) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val enabled = prefs.getBoolean(context.getString(R.string.pref_key_alarm), false)
        val time = prefs.getString(context.getString(R.string.pref_key_alarm_time), DEFAULT_TIME) ?: DEFAULT_TIME
        // Sends minutes since midnight: "07:30" gives 7 * 60 + 30 = 450, the default "08:00" gives
        // 480, and the clamped maximum "23:59" gives 1439.
        analyticsManager.setUserAlarmTime(enabled, TimePreference.getHour(time) * 60 + TimePreference.getMinute(time))
    }

    @JvmStatic
    fun hasNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Exact alarms need the user's grant from Android 12 on. */
    @JvmStatic
    fun canSetExactAlarmsOrTimers(context: Context): Boolean {
        // Before Android 12 (S) there is no such grant, so exact alarms always count as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    }

    /**
     * True only when both are allowed; because of the short-circuit, the alarm service is not
     * queried when notifications are off.
     */
    @JvmStatic
    fun hasAlarmAndNotificationPermissions(context: Context): Boolean =
        hasNotificationsEnabled(context) && canSetExactAlarmsOrTimers(context)

    /** Opens the system screen where the user allows exact alarms for [packageName]. */
    @JvmStatic
    fun requestExactAlarmPermission(activity: Activity, packageName: String) {
        // The settings action exists only from Android 12, so older versions return without
        // opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // The package URI points the settings screen at this app's own entry.
        activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
    }
}
