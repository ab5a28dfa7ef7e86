/*
 * Starts the app from launch through the splash to the main screen under Robolectric, and checks
 * what that screen shows: the bottom bar's first item, the tab labels, the home tab's heading, a
 * station, and an ad banner. Each test starts its own app in the same working directory. The
 * companion starts AppDriver's servers once before the class and stops them after it, so both
 * tests share them.
 */
package com.tordato.countryradios

import android.view.View
import com.google.android.gms.ads.AdStandIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: application, splash, main screen with its bottom tabs and the first tab's stations. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CountryRadiosApplication::class, shadows = [ShadowFirebaseCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun splashOpensTheMainScreenWithTheTabsAndTheFirstTabsStations() {
        // The log callback drops every message; start() returns the screen whose views the asserts
        // below read.
        val main = AppDriver(File("target/app-start"), log = {}).start()

        val menu = main.findViewById<BottomNavigationView>(R.id.cr_bottombar).menu
        assertEquals(R.id.tab_home, menu.getItem(0).itemId)
        val shown = AppDriver.textsOf(main)
        // Each assert passes the list of shown texts as its message, so a failure prints what the
        // screen did show.
        assertTrue(shown.toString(), shown.containsAll(listOf("Home", "Stations", "Podcasts", "Settings")))
        assertTrue(shown.toString(), "Top Stations" in shown)
        assertTrue(shown.toString(), "Porto Rock FM" in shown)
    }

    @Test
    fun mainScreenShowsABannerOfTheManifestsAdUnit() {
        val main = AppDriver(File("target/app-start"), log = {}).start()

        // The banner must have requested the manifest's ad unit; any() passes if one of the
        // recorded requests names it, whatever else was requested.
        assertTrue(AdStandIn.requests.any { it.key == "ca-app-pub-3940256099942544/6300978111" })
        assertTrue(main.findViewById<View>(R.id.banner_container).isShown)
        assertTrue(AppDriver.textsOf(main).toString(), "Ad" in AppDriver.textsOf(main))
    }

    companion object {
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
