/*
 * Walks the podcasts flow through AppDriver steps: open the Podcasts tab, open "Porto Stories",
 * then tap its first episode. The shown() helper reads the destination on screen from the
 * NavHostFragment's child manager, so the tests can assert which fragment a tap led to. The
 * playback test then reads the connected media session's metadata by reflection and polls it while
 * advancing the main looper, until the episode title appears or 30 seconds of wall time pass.
 * JUnit makes a new instance for every test, so each test starts its own driver, all in the same
 * target directory.
 */
package com.tordato.countryradios.screens.podcasts

import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.garlano.ituner.ShadowTunerCrashlytics
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.ShadowSessionMediaController
import com.tordato.countryradios.ShadowSessionTransportControls
import com.tordato.countryradios.screens.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The podcasts as a user reaches them: the tab, a podcast's episodes, an episode played. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowTunerCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class],
    instrumentedPackages = ["com.google.firebase.crashlytics"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PodcastsJobsTest {
    private val app = AppDriver(File("target/podcasts"), log = {})

    /**
     * The child manager's primary navigation fragment is the destination on screen; the casts fail
     * if the activity is not MainActivity.
     */
    private fun shown(): Fragment? = ((app.current as MainActivity).supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    /**
     * Each tap is followed by a wait so the list can load from the server before the next tap; the
     * final cast fails unless the detail screen is shown.
     */
    private fun openPortoStories(): PodcastDetailFragment {
        app.start()
        app.step("tap:Podcasts")
        app.step("wait:2")
        app.step("tap:Porto Stories")
        app.step("wait:3")
        return shown() as PodcastDetailFragment
    }

    @Test
    fun podcastsTabListsTheServersPodcasts() {
        app.start()
        app.step("tap:Podcasts")
        app.step("wait:2")
        assertTrue(shown() is PodcastsFragment)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Porto Stories", "Rock Talk")))
    }

    @Test
    fun aPodcastOpensItsDetailWithItsEpisodes() {
        val detail = openPortoStories()
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Tales from the city of bridges.", "The Ribeira")))
        // Episode titles come in the adapter's order, which is the server's order.
        val episodes = (detail.binding.rvEpisodes.adapter as PodcastDetailAdapter).getItems().map { (it as PodcastEpisode).title }
        assertEquals(listOf("The Ribeira", "Bridges"), episodes)
    }

    @Test
    fun tappingAnEpisodePlaysIt() {
        // The playback session is read by reflection from the shadow's recorded controller (the
        // `!!` fails if none connected). Position 0 is "The Ribeira". The tap is a direct
        // performClick, not a driver step.
        val detail = openPortoStories()
        // The session of the playback service the screen is connected to.
        val session = ReflectionHelpers.getField<Any>(ShadowSessionMediaController.session!!, "mImpl")

        // Tapped without the driver's pause after a step: the server's episodes last two seconds.
        detail.binding.rvEpisodes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The service takes the episode as its current item (its two seconds of tone then play out).
        val deadline = System.currentTimeMillis() + 30_000
        // Converts the session's current metadata to display info on each pass; while metadata or
        // title is missing, the value stays unequal and the loop goes on.
        while (ReflectionHelpers.getField<MediaMetadataCompat?>(session, "mMetadata")
                ?.let { MediaMetadataUtils.fromMetadataToDisplayInfo(it)?.title } != "The Ribeira") {
            // The deadline is wall-clock time, 30 000 ms after the tap.
            assertTrue("the service did not get the episode", System.currentTimeMillis() < deadline)
            // Moves the main looper forward 100 ms of shadow time, and then sleeps 20 ms of real
            // time so that background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    companion object {
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
