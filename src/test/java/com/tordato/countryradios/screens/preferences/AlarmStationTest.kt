/*
 * Runs the alarm set-up as a user would, through AppDriver steps: mark a favourite, open Settings,
 * switch the alarm on, grant its permissions, pick Monday and a station, and fire the alarm. It
 * then waits for the player to report the chosen station playing and for AlarmActivity to be in
 * front.
 */
package com.tordato.countryradios.screens.preferences

import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.activities.AlarmActivity
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.ShadowFirebaseCrashlytics
import com.tordato.countryradios.ShadowRealTimeAudioTrack
import com.tordato.countryradios.ShadowSessionMediaController
import com.tordato.countryradios.ShadowSessionTransportControls
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The alarm, at its time, plays the station chosen for it in Settings (AlarmScheduler, AlarmService, MediaService2). */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowFirebaseCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class, ShadowRealTimeAudioTrack::class],
    instrumentedPackages = ["com.google.firebase.crashlytics"]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlarmStationTest {
    @Test
    fun firedAlarmPlaysTheStationChosenInSettings() {
        val app = AppDriver(File("target/alarm-station"), log = {})
        app.start()
        // Radio 1001 is made a favourite straight in the repository before the steps; the `!!`
        // fails if the database lacks it.
        UserContentRepository().setIsFavorite(Radio.get(MyApplication.getInstance().daoSession, 1001)!!, true)

        // The steps run in order, each on the screen the previous one left; the alarm switch is
        // tapped twice around the permission answers, and the final alarm step comes only after
        // the day and station are set.
        listOf("tap:Continue", "tap:Settings", "tap:alarm_on_off", "tap:Allow", "allow", "allow", "tap:alarm_on_off", "tap:Mo",
            "tap:Alarm station", "tap:Porto Rock FM", "alarm").forEach(app::step)

        // player() is both the failure message and the value compared; 30 is passed as the limit
        // to waitUntil.
        assertTrue(app.player(), app.waitUntil(30) { app.player() == "PLAYING Porto Rock FM" })
        assertTrue(app.current is AlarmActivity)
    }

    companion object {
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
