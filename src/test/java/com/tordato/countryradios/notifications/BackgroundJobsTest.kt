/*
 * Drives the whole app under Robolectric through AppDriver, against servers started once for the
 * class, and checks what reaches the app from outside its screens. One test sets a remote-config
 * layout, fires the alarm the main screen scheduled, then reads the suggestions notification and
 * sends its play broadcast. The other hands a new push token to the messaging service. Each test
 * uses its own directory under target, and the @After hook clears the remote-config server values
 * so one test's layout never reaches the next.
 */
package com.tordato.countryradios.notifications

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.MyApplication
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.ShadowFirebaseCrashlytics
import com.tordato.countryradios.ShadowSessionMediaController
import com.tordato.countryradios.ShadowSessionTransportControls
import com.tordato.countryradios.messaging.MyFirebaseMessagingService
import com.tordato.countryradios.notifications.recentcontent.RecentContentActionReceiver
import com.tordato.countryradios.notifications.recentcontent.RecentContentAlarmReceiver
import com.tordato.countryradios.screens.splash.SplashActivity
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** What reaches the app from outside its screens: the suggestions notification and its play action, push tokens. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowFirebaseCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class],
    instrumentedPackages = ["com.google.firebase.crashlytics"]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every read builds a fresh shadow of the notification manager instead of keeping
     * one from construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs after every test: empty server values followed by fetchAndActivate make later tests see
     * the defaults rather than the NOTIF_WIDGET_ITEMS layout set below.
     */
    @After
    fun noServerSettings() {
        FirebaseRemoteConfig.getInstance().setServerValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /** What a notification's custom view sets, by view id: its texts and its click targets. */
    private fun actions(views: RemoteViews) = ReflectionHelpers.getField<List<Any>>(views, "mActions")
    /**
     * Reads the private action list by reflection and keeps the actions whose mMethodName is
     * setText. runCatching drops action types without that field. associate keeps the last text
     * set for each view id.
     */
    private fun texts(views: RemoteViews) = actions(views).filter { runCatching { ReflectionHelpers.getField<String>(it, "mMethodName") }.getOrNull() == "setText" }
        .associate { ReflectionHelpers.getField<Int>(it, "mViewId") to ReflectionHelpers.getField<Any>(it, "mValue").toString() }
    /**
     * Click actions are matched by class simple name, then the PendingIntent is dug out of the
     * action's response object so its saved intent can be inspected.
     */
    private fun clicks(views: RemoteViews) = actions(views).filter { it.javaClass.simpleName == "SetOnClickResponse" }
        .associate { ReflectionHelpers.getField<Int>(it, "mViewId") to ReflectionHelpers.getField<PendingIntent>(ReflectionHelpers.getField(it, "mResponse"), "mPendingIntent") }

    @Test
    fun suggestionsNotificationOffersFourStationsAndItsPlayActionPlaysOne() {
        // The layout fixes stations in slots 1 and 3, asks for the top pick in slot 2 and a
        // favourite in slot 4, and sets the alarm delay in seconds.
        FirebaseRemoteConfig.getInstance().setServerValues(
            mapOf("NOTIF_WIDGET_ITEMS" to """{"schedule_delay":30,"pos_1":"1003","pos_2":"top","pos_3":"1002","pos_4":"favorite"}""")
        )
        // The empty log lambda discards whatever the driver prints.
        val driver = AppDriver(File("target/background-jobs/suggestions"), log = {})
        val main = driver.start()
        // Makes 2001 a favourite after start so the "favorite" slot has something to show. The
        // assertions below expect it as Madrid Rock.
        UserContentRepository().setIsFavorite(Radio.get(MyApplication.getInstance().daoSession, 2001)!!, true)

        // The main screen set the alarm 30 s ahead; when it fires the notification is built.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails if no scheduled alarm, or more than one, carries the suggestions action.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == RecentContentAlarmReceiver.ACTION_SHOW_SUGGESTIONS }
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // A window rather than an exact 30 000 ms, because time passes between scheduling and this
        // check. With schedule_delay 30 the trigger must lie 20 to 30 s ahead.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 20_000..30_000)
        alarms.fireAlarm(alarm)
        // waitUntil returns false when it gives up, and assertTrue turns that into a failure.
        assertTrue(driver.waitUntil { notifications.getNotification(1110) != null })

        val expanded = notifications.getNotification(1110).bigContentView
        // A slot with no setText gives null here, and the list comparison then shows which one.
        val titles = listOf(R.id.tv_play_1, R.id.tv_play_2, R.id.tv_play_3, R.id.tv_play_4).map { texts(expanded)[it] }
        assertEquals(listOf("Norte Pop", "Porto Rock FM", "Lisboa News Radio", "Madrid Rock"), titles)
        // Each station opens the app (its splash) on that station's link.
        val opens = listOf(R.id.action_play_1, R.id.action_play_2, R.id.action_play_3, R.id.action_play_4)
            .map { shadowOf(clicks(expanded)[it]).savedIntent }
        assertTrue(opens.all { it.component?.className == SplashActivity::class.java.name })
        assertEquals(listOf(1003, 1001, 1002, 2001).map { "countryradios://radio/$it" }, opens.map { it.dataString })

        // The play action closes the notification and plays its station.
        app.sendBroadcast(
            Intent(app, RecentContentActionReceiver::class.java).setAction(RecentContentActionReceiver.ACTION_PLAY_ID)
                .putExtra(RecentContentActionReceiver.EXTRA_MEDIA_ID, "Radio:2001")
        )
        // The media id is the "Radio:" prefix plus the station's object id.
        assertTrue(driver.waitUntil { notifications.getNotification(1110) == null })
        // A lambda, so the mini-player title is read again on every poll.
        val miniPlayerTitle = { main.findViewById<View>(R.id.cr_miniplayer_container).findViewById<TextView>(R.id.tv_title).text.toString() }
        assertTrue(driver.waitUntil { miniPlayerTitle() == "Madrid Rock" })
    }

    @Test
    fun newPushTokenIsRegisteredForTheDevice() {
        // The driver is started before reading the device token, which must match what the server
        // receives below.
        AppDriver(File("target/background-jobs/push"), log = {}).start()
        val device = Preferences.getDeviceToken()

        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // The NEW_TOKEN action with a "token" extra stands for a token refresh delivered to the
        // service.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1"))

        // The JSON value is compared through toString, so the expected string keeps its quotes.
        // single fails on zero or duplicate registrations.
        val sent = AppDriver.catalog!!.pushTokens.single { it.get("firebase_push_token")?.toString() == "\"push-token-1\"" }
        assertEquals(device, sent.get("device_token").asString)
        assertEquals("push-token-1", Preferences.getPushToken())
    }

    companion object {
        /**
         * One server pair serves every test in the class and is stopped after the last one.
         */
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
