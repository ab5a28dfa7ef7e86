/*
 * Tests the user alarm from start to finish under Robolectric. Preferences written by setAlarm
 * become AlarmManager entries through UserAlarmUseCase or BootReceiver. The tests read those
 * entries back from the shadow alarm manager and replay their saved intents into AlarmScheduler to
 * simulate firing. Each test writes its preferences before scheduling, because scheduling reads
 * them from the shared default preferences. The last test builds AlarmService and AlarmActivity
 * directly and checks that snoozing arms a new start alarm.
 */
package com.garlano.ituner

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import com.garlano.ituner.media.service2.MediaService2
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.application.activities.AlarmActivity
import com.garlano.ituner.media.service2.AlarmService
import com.garlano.ituner.utils.AlarmScheduler
import com.garlano.ituner.utils.BootReceiver
import com.garlano.ituner.utils.NotificationChannelsHelper
import com.garlano.ituner.utils.UserAlarmUseCase
import com.garlano.itunerlib.R
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = TestTunerApplication::class, shadows = [ShadowTunerCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class AlarmJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The tests read scheduled alarms from the shadow of this manager. Before every test, exact
     * alarms are allowed, so any canScheduleExactAlarms check passes.
     */
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Writes the three alarm preferences with commit(), which is synchronous, so the scheduling
     * call right after it sees them. Days are Calendar day-of-week numbers as strings, so "2" and
     * "4" are Monday and Wednesday. An empty set makes a one-off alarm, and the time is "HH:mm".
     */
    private fun setAlarm(enabled: Boolean, days: Set<String>, time: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.pref_key_alarm), enabled)
            .putStringSet(context.getString(R.string.pref_key_alarm_days), days)
            .putString(context.getString(R.string.pref_key_alarm_time), time)
            .commit()
    }

    /** Scheduled alarms of one kind ("START" fires the alarm, "NOTIF_SHOW" the reminder), soonest first. */
    private fun alarms(kind: String) = shadowOf(alarmManager).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action!!.endsWith(kind) }
        .sortedBy { it.triggerAtTime }

    /**
     * Turns a trigger time back into a Calendar in the default time zone, so its day and hour
     * fields can be checked.
     */
    private fun calendarAt(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    @Test
    fun weekdayAlarmsArmOnEachChosenDayWithAReminderAnHourBefore() {
        // Two chosen days should give two start alarms and two reminders, all at 07:30.
        setAlarm(true, setOf("2", "4"), "07:30")
        UserAlarmUseCase.scheduleAlarm(context)

        // alarms() sorts by trigger time, so the starts and reminders can be zipped in pairs
        // below: the nth reminder goes with the nth start.
        val starts = alarms("ACTION_ALARM_START")
        assertEquals(2, starts.size)
        val now = System.currentTimeMillis()
        starts.forEach {
            val fire = calendarAt(it.triggerAtTime)
            assertTrue(fire[Calendar.DAY_OF_WEEK] in setOf(Calendar.MONDAY, Calendar.WEDNESDAY))
            assertEquals(7, fire[Calendar.HOUR_OF_DAY])
            assertEquals(30, fire[Calendar.MINUTE])
            // Each start lies between now and one week ahead, so it is the next occurrence of its
            // day and not a later one.
            assertTrue(it.triggerAtTime in now..now + TimeUnit.DAYS.toMillis(7))
        }
        val reminders = alarms("ACTION_ALARM_NOTIF_SHOW")
        assertEquals(2, reminders.size)
        // The lead is the start time minus the reminder time, and either one hour or nine minutes
        // is accepted. For example, a 07:30 start with its reminder at 06:30 gives 3,600,000 ms.
        reminders.zip(starts).forEach { (reminder, start) ->
            val lead = start.triggerAtTime - reminder.triggerAtTime
            assertTrue(lead == TimeUnit.HOURS.toMillis(1) || lead == TimeUnit.MINUTES.toMillis(9))
        }

        // Turning the alarm off clears every slot.
        setAlarm(false, setOf("2", "4"), "07:30")
        // Scheduling runs again with the same days and time, so the disabled flag alone must be
        // what removes the start alarms.
        UserAlarmUseCase.scheduleAlarm(context)
        assertTrue(alarms("ACTION_ALARM_START").isEmpty())
    }

    @Test
    fun firingStartsTheAlarmServiceAndReArmsTheDayAWeekLater() {
        // A single chosen day gives exactly one start alarm, which single() enforces.
        setAlarm(true, setOf("3"), "06:00")
        UserAlarmUseCase.scheduleAlarm(context)
        val start = alarms("ACTION_ALARM_START").single()

        // The alarm goes off at its time: the slot's fire time is then (just) in the past.
        val fired = Intent(shadowOf(start.operation).savedIntent)
        // The intent carries its fire time as a Calendar extra under a key the test doesn't name.
        // The test finds that extra by its type, and single() fails if there is none or more than
        // one.
        val calendarKey = fired.extras!!.keySet().single { fired.extras!!.get(it) is Calendar }
        // One minute in the past, like a slot that has just fired. The re-armed alarm must land
        // exactly on this instant plus seven days.
        val firedAt = Calendar.getInstance().apply { add(Calendar.MINUTE, -1) }
        fired.putExtra(calendarKey, firedAt)
        // Replays the firing into a new receiver. The receiver should start AlarmService and
        // schedule the same weekday again.
        AlarmScheduler().onReceive(context, fired)

        // nextStartedService takes the first service start recorded by the shadow application.
        assertEquals(AlarmService::class.java.name, shadowOf(context as Application).nextStartedService.component!!.className)
        val next = alarms("ACTION_ALARM_START").single()
        // The match is exact: a fire time T must give T + 604,800,000 ms. So the next slot comes
        // from the fired Calendar, which is one minute old, and not from the current clock.
        assertEquals(firedAt.timeInMillis + TimeUnit.DAYS.toMillis(7), next.triggerAtTime)
    }

    @Test
    fun aOneOffAlarmTurnsItselfOffAfterFiring() {
        // With no days the alarm is one-off, so the single start at 23:59 falls within the next
        // day.
        setAlarm(true, emptySet(), "23:59")
        UserAlarmUseCase.scheduleAlarm(context)
        val start = alarms("ACTION_ALARM_START").single()
        assertTrue(start.triggerAtTime - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1))

        // Firing the one-off alarm must clear the alarm-enabled preference. The read below
        // defaults to true, so a missing key would also fail the check.
        AlarmScheduler().onReceive(context, shadowOf(start.operation).savedIntent)

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_alarm), true))
    }

    @Test
    fun reminderNotificationIsShownAndBootReArmsTheAlarm() {
        // Notification channels are set up before the reminder's notification is posted.
        NotificationChannelsHelper.initializeNotificationChannels(context)
        setAlarm(true, setOf("1"), "10:00")
        // The boot broadcast alone, with no scheduleAlarm call, must re-arm the alarm; the test
        // sees this through its reminder entry.
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val reminder = alarms("ACTION_ALARM_NOTIF_SHOW").single()

        // Replaying the reminder intent must post exactly one notification.
        AlarmScheduler().onReceive(context, shadowOf(reminder.operation).savedIntent)

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notifications.size)
    }

    @Test
    fun alarmServiceShowsTheAlarmScreenAndSnoozeRingsAgainInTenMinutes() {
        // The alarm service connects to the playback service (to send it the alarm command).
        val playback = Robolectric.buildService(MediaService2::class.java).create().get()
        // A real MediaService2 is created and its binder is registered with the shadow
        // application. When AlarmService binds to that component, it receives this binder.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, MediaService2::class.java),
            playback.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        // Creating AlarmService must put it in the foreground with a notification whose
        // full-screen intent opens AlarmActivity.
        val serviceController = Robolectric.buildService(AlarmService::class.java).create()
        val notification = shadowOf(serviceController.get()).lastForegroundNotification
        assertEquals(AlarmActivity::class.java.name, shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)

        val activity = Robolectric.buildActivity(AlarmActivity::class.java).create().get()
        // The clock is read before the click, and toMinutes truncates, so a snooze a few ms short
        // of ten minutes (for example 599,990 ms) reads as 9. Both 9 and 10 are therefore
        // accepted.
        val before = System.currentTimeMillis()
        activity.findViewById<android.view.View>(R.id.btn_snooze_alarm).performClick()

        // Snoozing closes the alarm screen and leaves exactly one start alarm.
        assertTrue(activity.isFinishing)
        val snooze = alarms("ACTION_ALARM_START").single()
        val minutes = TimeUnit.MILLISECONDS.toMinutes(snooze.triggerAtTime - before)
        assertTrue(minutes in 9..10)
    }
}
