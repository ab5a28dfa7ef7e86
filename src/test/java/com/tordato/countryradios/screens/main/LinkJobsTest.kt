/*
 * Drives the whole app under Robolectric through AppDriver. Each test feeds MainActivity a VIEW
 * intent or a push-style intent, either at launch or while it runs, and then checks where the link
 * landed: the mini-player title, the favourite prompt, the nav destination, the home pager page,
 * the purchase log line, or the survey dialog's WebView. The Config shadows replace the media
 * session, cast, audio track and Crashlytics pieces, so playback state can be read from
 * ShadowSessionMediaController. The test servers are started once for the class and stopped after
 * its last test.
 */
package com.tordato.countryradios.screens.main

import android.content.Intent
import android.net.Uri
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.repositories.UserContentRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.ShadowFirebaseCrashlytics
import com.tordato.countryradios.ShadowSessionMediaController
import com.tordato.countryradios.ShadowSessionTransportControls
import com.tordato.countryradios.ShadowRealTimeAudioTrack
import com.tordato.countryradios.ShadowCastContext
import com.tordato.countryradios.ShadowRemoteMediaClient
import com.tordato.countryradios.ShadowSessionManager
import com.tordato.countryradios.screens.survey.RemoteSurveyDialog
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import timber.log.Timber

/** Deep links, app links, pushes and survey links, as MainActivity routes them from the splash or while it runs. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowFirebaseCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class, ShadowRealTimeAudioTrack::class,
        ShadowCastContext::class, ShadowSessionManager::class, ShadowRemoteMediaClient::class],
    instrumentedPackages = ["com.google.firebase.crashlytics"]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinkJobsTest {
    /**
     * Each test gets its own working directory under target/link-jobs, named by the caller, and
     * `log = {}` discards the driver's output.
     */
    private fun driver(name: String) = AppDriver(File("target/link-jobs/$name"), log = {})
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    /**
     * The intent has no action and carries only string extras, the shape of a push payload; a
     * repeated key overwrites the earlier one, as Intent.putExtra replaces values.
     */
    private fun push(vararg extras: Pair<String, String>) = Intent().apply { extras.forEach { putExtra(it.first, it.second) } }
    /**
     * The lookup is scoped to the mini-player container first, so a tv_title elsewhere on screen
     * cannot match.
     */
    private fun playerTitle(app: AppDriver) =
        app.current.findViewById<View>(R.id.cr_miniplayer_container).findViewById<TextView>(R.id.tv_title).text.toString()
    /**
     * A null controller state, before any session exists, counts as not playing; 25 is passed to
     * waitUntil, which keeps polling until it runs out.
     */
    private fun playing(app: AppDriver) = app.waitUntil(25) { ShadowSessionMediaController.state()?.state == PlaybackStateCompat.STATE_PLAYING }

    @Test
    fun radioLinkPlaysTheStationAndOffersToKeepIt() {
        val app = driver("radio")
        // The add_favorite=1 query is what brings up the favourite prompt; the web link in the
        // next test has no such query and gets no prompt.
        app.start(view("countryradios://radio/1003?add_favorite=1"))

        assertTrue(app.waitUntil { playerTitle(app) == "Norte Pop" })
        assertTrue(app.texts().toString(), "Add Norte Pop to your favorites?" in app.texts())
        app.step("tap:Yes")
        // Compares against 1003L because objectId is a Long; the wait covers the time the Yes tap
        // takes to be stored.
        assertTrue(app.waitUntil { UserContentRepository().getFavorites().any { it.selectable.objectId == 1003L } })
        // app.player() serves only as the failure message describing the player.
        assertTrue(app.player(), playing(app))
    }

    @Test
    fun linksAndPushesReachTheRunningApp() {
        val app = driver("running")
        // Starting without an intent gives a plain launch, and the returned activity is reused for
        // all the checks below.
        val main = app.start()
        val bottomBar = main.findViewById<BottomNavigationView>(R.id.cr_bottombar)

        // A web link names the station by its slug; it is played without a favourite prompt.
        app.open(view("https://radio.online.portugal/lisboa-news"))
        assertTrue(app.waitUntil { playerTitle(app) == "Lisboa News Radio" })
        assertTrue(app.player(), playing(app))
        // Any text starting with "Add " would be a favourite prompt, so none may be on screen.
        assertFalse(app.texts().any { it.startsWith("Add ") })

        // A push opens the stations tab; a tab link opens home on the tab it names.
        app.open(push("tab" to "stations"))
        // Reads the NavController's current destination directly, because a push changes the
        // destination rather than a visible text.
        assertEquals(R.id.tab_stations, main.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        app.open(view("countryradios://tab/home/top_podcasts"))
        assertEquals(R.id.tab_home, bottomBar.selectedItemId)
        // top_podcasts is expected on pager page 1; the safe call yields null while the pager is
        // not yet inflated, so waitUntil keeps retrying.
        assertTrue(app.waitUntil { main.findViewById<ViewPager2>(R.id.cr_home_view_pager)?.currentItem == 1 })

        // A push presenting the pro version starts the purchase (the store stand-in leaves the app unpaid).
        val logged = mutableListOf<String>()
        // Collects every Timber message, whatever its priority or tag, so the purchase start can
        // be found among the log lines.
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        }
        Timber.plant(tree)
        try {
            app.open(push("present" to "pro_version"))
        } finally {
            // Uprooting in finally keeps the tree from staying planted for later tests, even if
            // open throws.
            Timber.uproot(tree)
        }
        assertTrue(logged.toString(), logged.any { it.startsWith("App purchase started") })
        // The purchase has started, but the app is still not marked paid afterwards.
        assertFalse(AppSettingsManager.isPaid())

        // A survey link opens the remote survey on the page it carries.
        app.open(view("survey://open/" + Uri.encode("http://127.0.0.1/survey")))
        // The survey page was percent-encoded with Uri.encode so its colon and slashes stay inside
        // one path segment of the survey URI. The non-null cast fails the test if no dialog with
        // this tag was added.
        val survey = main.supportFragmentManager.findFragmentByTag("REMOTE_SURVEY") as RemoteSurveyDialog
        val page = survey.requireView().findViewById<WebView>(R.id.webview)
        // The WebView shadow records the decoded page URL that the dialog loaded.
        assertEquals("http://127.0.0.1/survey", shadowOf(page).lastLoadedUrl)
    }

    companion object {
        /**
         * Servers are shared by every test in the class, so they start once before the first test
         * and stop after the last.
         */
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
