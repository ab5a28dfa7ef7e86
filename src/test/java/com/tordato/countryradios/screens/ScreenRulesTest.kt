/*
 * Checks the rules the screens rely on, mostly by calling parsers and use cases directly rather
 * than through the driver. Links and push extras must map to AppProxyAction values or to null.
 * Tooltip JSON is filtered and given screen types and preference names. The listing type is
 * stored, reported to analytics and broadcast. Rater and location-popup settings are parsed and
 * decided. Interfaces these need are faked with java.lang.reflect.Proxy handlers that record or
 * answer by method name.
 */
package com.tordato.countryradios.screens

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.ShadowFirebaseCrashlytics
import com.tordato.countryradios.parsers.applinks.AppLinksParser
import com.tordato.countryradios.parsers.messaging.RemoteNotificationParser
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupLocation
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupParser
import com.tordato.countryradios.remoteconfig.nearme.shouldRequestLocationPermission
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipDataParser
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.rater.remote.AppRaterParams
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the screens rest on: links and pushes, tooltips, the listing type, the rater and location-popup settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class ScreenRulesTest {
    /**
     * Parses the string as an android Uri and returns the routed action, or null.
     */
    private fun link(s: String) = AppLinksParser.parse(Uri.parse(s))

    @Test
    fun appLinksRouteRadiosPodcastsTabsAndSlugs() {
        // add_favorite=1 sets the flag to true; without it, as in the podcast link, the flag is
        // false.
        assertEquals(AppProxyAction.PlayRadio(12L, true), link("countryradios://radio/12?add_favorite=1"))
        assertEquals(AppProxyAction.ShowPodcastEpisodes(5L, false), link("countryradios://podcasts/5"))
        assertEquals(AppProxyAction.OpenHomeTab("rock"), link("countryradios://tab/nationals/rock"))
        assertEquals(AppProxyAction.MenuStationsOrLocals, link("countryradios://tab/stations"))
        // http and https links carry a slug, so the id stays a string rather than a number.
        assertEquals(AppProxyAction.PlayRadio("radio-one", false), link("https://example.org/radio-one"))
        assertEquals(AppProxyAction.ShowPodcastEpisodes("a-show", true), link("http://example.org/podcasts/a-show?add_favorite=1"))
        // Malformed ids, unknown tabs and other schemes give no action.
        assertNull(link("countryradios://radio/abc"))
        assertNull(link("countryradios://tab/unknown"))
        assertNull(link("survey://x/https%3A%2F%2Fexample.org"))
    }

    @Test
    fun pushExtrasRouteLikeLinks() {
        // Extras are looked up by key through the lambda; a key not passed gives null.
        fun push(vararg kv: Pair<String, String>) = RemoteNotificationParser.parse { key -> kv.toMap()[key] }
        assertEquals(AppProxyAction.PlayRadio(3L, false), push("radio" to "3"))
        // tab=home also needs home_tab_key, which becomes the tab to open.
        assertEquals(AppProxyAction.OpenHomeTab("k1"), push("tab" to "home", "home_tab_key" to "k1"))
        assertEquals(AppProxyAction.MenuPodcasts, push("tab" to "podcasts"))
        assertEquals(AppProxyAction.PresentBuyPro, push("present" to "pro_version"))
        // A non-numeric radio id or an unknown present value gives null.
        assertNull(push("radio" to "x"))
        assertNull(push("present" to "other"))
    }

    @Test
    fun tooltipsKeepOnlyEnabledValidEntries() {
        // A root with enabled false empties the list even when its entries are enabled; text that
        // isn't JSON also gives an empty list.
        assertTrue(TooltipDataParser.parseRoot("""{"enabled":false,"tooltips":[{"enabled":true,"message":"m","screenType":"podcasts","sessionNumber":1}]}""").isEmpty())
        assertTrue(TooltipDataParser.parseRoot("not json").isEmpty())
        val list = TooltipDataParser.parseRoot(
            """{"enabled":true,"tooltips":[
              {"enabled":true,"message":"A","screenType":"home?tab_key=uk","sessionNumber":2},
              {"enabled":true,"message":"B","screenType":"Favorites","sessionNumber":0},
              {"enabled":false,"message":"C","screenType":"podcasts","sessionNumber":1},
              {"enabled":true,"message":" ","screenType":"podcasts","sessionNumber":1},
              {"enabled":true,"message":"D","screenType":"home?tab_position=3","sessionNumber":-1},
              {"enabled":true,"message":"E","screenType":"elsewhere","sessionNumber":4}]}""")
        // Traced: C is disabled, the fourth has a blank message and D has sessionNumber -1, so all
        // three are dropped. B with 0 and E with an unknown screen are kept.
        assertEquals(listOf("A", "B", "E"), list.map { it.message })
        assertEquals(TooltipData.HighlightHomeTab.tabKey("uk"), list[0].screenType)
        // The preference name is built from the home tab key.
        assertEquals("pref_key_tooltip_home_key_uk", list[0].preferenceName)
        // "Favorites" in mixed case still maps to the favourites preference.
        assertEquals("pref_key_tooltip_favorites", list[1].preferenceName)
        assertEquals(TooltipData.Unknown, list[2].screenType)
        // An unknown screen type gets an empty preference name.
        assertEquals("", list[2].preferenceName)
    }

    @Test
    fun listingTypeIsStoredAndAnnounced() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // On a fresh application the stored type starts as GRID.
        assertEquals(ListingType.GRID, GetListingTypeUseCase(app))
        val calls = mutableListOf<String>()
        // Every call is recorded by name and answered with null, so only methods returning nothing
        // or an object can be called on this fake.
        val analytics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsManager2::class.java)) { _, m, _ ->
            calls += m.name; null
        } as AnalyticsManager2
        var announced = false
        // The receiver is registered before the change, so the broadcast cannot be missed.
        EventsHelper.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { announced = true }
        }, "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")
        // The use case is invoked with false, which must store LIST.
        ChangeListingTypeUseCase(app, analytics)(false)
        assertEquals(ListingType.LIST, GetListingTypeUseCase(app))
        // Exactly one analytics call must be made, with the list event.
        assertEquals(listOf("clickedListingList"), calls)
        val end = System.currentTimeMillis() + 3000
        // Polls for up to 3 s, idling the main looper every 20 ms so a posted broadcast is
        // delivered.
        while (!announced && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(announced)
    }

    @Test
    fun raterAndLocationPopupSettings() {
        // enabled is absent and comes out true; the expected object's arguments are enabled,
        // zapping count and starting session.
        assertEquals(AppRaterParams(true, 4, 1), AppRaterParams.parse("""{"zapping_count":4,"from_session":1}"""))
        assertFalse(AppRaterParams.parse("""{"enabled":false,"zapping_count":4}""")!!.enabled)
        // Truncated JSON gives null rather than throwing.
        assertNull(AppRaterParams.parse("{"))

        // Answers getSessionsCount with the given number and null for every other method.
        fun tracker(sessions: Int) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppUsageTrackerModule::class.java)) { _, m, _ ->
            if (m.name == "getSessionsCount") sessions else null
        } as AppUsageTrackerModule
        val config = NearMePopupParser.parse("""{"location":"AFTER_PLAY","min_sessions":2}""")
        // With min_sessions 2, two sessions pass and one does not. Asking at a different location
        // fails even with five sessions.
        assertTrue(config.shouldRequestLocationPermission(NearMePopupLocation.AFTER_PLAY, tracker(2)))
        assertFalse(config.shouldRequestLocationPermission(NearMePopupLocation.AFTER_PLAY, tracker(1)))
        assertFalse(config.shouldRequestLocationPermission(NearMePopupLocation.SHOW_AT_MAIN_ACTIVITY, tracker(5)))
        val off = NearMePopupParser.parse("""{"location":"DO_NOT_SHOW"}""")
        // DO_NOT_SHOW never asks, even when the requested location matches and the sessions are
        // enough.
        assertFalse(off.shouldRequestLocationPermission(NearMePopupLocation.DO_NOT_SHOW, tracker(5)))
    }

    companion object {
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
