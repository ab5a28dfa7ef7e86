/*
 * Checks how the sleep timer ends. Starting it schedules one AlarmManager entry; replaying that
 * entry's intent into SleepTimerFinishedReceiver must broadcast a media stop key event and reset
 * the stored start time. The test runs on a bare Application, so only preferences, alarms and
 * broadcasts are involved.
 */
package com.garlano.ituner

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.view.KeyEvent
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.utils.SleepTimerFinishedReceiver
import com.garlano.ituner.utils.UserSleepTimerUseCase
import com.garlano.itunerlib.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SleepTimerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun finishedTimerStopsPlaybackThroughTheMediaButtonAndClearsItself() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val startedKey = context.getString(R.string.pref_key_sleep_timer_started_timestamp)
        // A 20-minute duration and a nonzero start time are stored first, so the reset to 0
        // afterwards can be seen.
        prefs.edit().putInt(context.getString(R.string.pref_key_sleep_timer_duration), 20).putLong(startedKey, 1234L).commit()

        // The end time is now plus 20 × 60,000 ms, which is 1,200,000 ms ahead.
        UserSleepTimerUseCase.startSleepTimer(context, prefs, System.currentTimeMillis() + 20 * 60_000)
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        SleepTimerFinishedReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)

        // Takes the last broadcast the shadow application recorded, which must be the stop key
        // event.
        val stop = shadowOf(context as Application).broadcastIntents.last()
        val key = stop.getParcelableExtra<KeyEvent>(android.content.Intent.EXTRA_KEY_EVENT)!!
        assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, key.keyCode)
        // A default of -1 tells a missing key apart from a value reset to 0.
        assertEquals(0L, prefs.getLong(startedKey, -1))
    }
}
