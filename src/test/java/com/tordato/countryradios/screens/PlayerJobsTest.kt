package com.tordato.countryradios.screens

import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.player.LocalRemotePlayerImpl
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.google.android.gms.cast.MediaStatus
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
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
import com.tordato.countryradios.StandInCastDevice
import com.tordato.countryradios.screens.player.SlidingPlayerActivity
import com.tordato.countryradios.screens.reorderfavorites.ReorderFavoritesAdapter
import com.tordato.countryradios.screens.reorderfavorites.ReorderFavoritesFragment
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** A station played from a list, the mini-player and the full player, and cast from it; the favourites' reorder screen. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowFirebaseCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class, ShadowRealTimeAudioTrack::class,
        ShadowCastContext::class, ShadowSessionManager::class, ShadowRemoteMediaClient::class],
    instrumentedPackages = ["com.google.firebase.crashlytics"]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerJobsTest {
    /**
     * Each test gets its own directory under target/player-jobs, named by its argument.
     */
    private fun driver(name: String) = AppDriver(File("target/player-jobs/$name"), log = {})

    /**
     * Clears the BETA_REGIONALS_ENABLED value set by the reorder test, so other tests see the
     * default layout.
     */
    @After
    fun noServerSettings() {
        FirebaseRemoteConfig.getInstance().setServerValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @Test
    fun tappedStationShowsInTheMiniPlayerAndTheFullPlayer() {
        val app = driver("player")
        val main = app.start()
        val miniPlayer = main.findViewById<View>(R.id.cr_miniplayer_container)

        // Waits for the list to load before tapping, since the tap step looks for the text on
        // screen.
        assertTrue(app.waitUntil { "Norte Pop" in app.texts() })
        app.step("tap:Norte Pop")
        assertTrue(app.waitUntil { miniPlayer.findViewById<TextView>(R.id.tv_title).text.toString() == "Norte Pop" })
        // app.player() is the failure message, describing the player when playback never reaches
        // STATE_PLAYING.
        assertTrue(app.player(), app.waitUntil(25) { ShadowSessionMediaController.state()?.state == PlaybackStateCompat.STATE_PLAYING })
        // The more button on the mini-player opens SlidingPlayerActivity, checked next.
        app.step("tap:ib_icon_more")
        assertTrue(app.current is SlidingPlayerActivity)
        // The screen's texts are the failure message if the full player's title never matches.
        assertTrue(app.texts().toString(), app.waitUntil {
            app.current.findViewById<TextView>(R.id.tv_sp_detail_title).text.toString() == "Norte Pop"
        })
    }

    @Test
    fun playingStationMovesToTheCastDeviceAndBack() {
        val app = driver("cast")
        app.start()
        // Local functions, so each poll reads the current session state afresh.
        fun phonePlays() = ShadowSessionMediaController.state()?.state == PlaybackStateCompat.STATE_PLAYING
        // Gives the content id only while the device reports PLAYING, and null otherwise.
        fun devicePlays() = StandInCastDevice.status()?.takeIf { it.playerState == MediaStatus.PLAYER_STATE_PLAYING }?.mediaInfo?.contentId
        app.step("tap:Norte Pop")
        assertTrue(app.player(), app.waitUntil(25) { phonePlays() })
        // The service's player, as MediaService2 builds it (LocalRemotePlayerImpl.create).
        val player = ReflectionHelpers.getField<LocalRemotePlayerImpl>(app.mediaService, "nativePlayer")

        app.step("tap:ib_icon_more")
        app.step("tap:ib_sp_chromecast")
        app.step("tap:${StandInCastDevice.NAME}")
        // Norte Pop is station 1003, so the device is expected to stream that station's mp3 path.
        assertTrue(app.waitUntil { devicePlays()?.endsWith("/streams/1003.mp3") == true })
        // Both checks are needed: the player has left local mode, and the local player has also
        // stopped.
        assertFalse(player.isUsingLocalPlayer)
        assertFalse(player.localPlayer.isPlaying)

        app.step("tap:ib_sp_chromecast")
        // "Stop casting" is the text of the option that ends the session.
        app.step("tap:Stop casting")
        // Back on the phone, the player seeks the live stream to where the device was.
        assertTrue(app.player(), app.waitUntil(30) { player.isUsingLocalPlayer && phonePlays() })
        assertNull(StandInCastDevice.status())
    }

    @Test
    fun reorderFavouritesListsEachFavourite() {
        // The favourites tab is in the bottom menu of the regional layout.
        FirebaseRemoteConfig.getInstance().setServerValues(mapOf("BETA_REGIONALS_ENABLED" to "true"))
        // The regional flag is set above, before the driver starts the app.
        val app = driver("reorder")
        val main = app.start()
        val session = MyApplication.getInstance().daoSession
        // Two favourites, added after start through the repository, which is what the reorder
        // screen lists.
        listOf(1001L, 1003L).forEach { UserContentRepository().setIsFavorite(Radio.get(session, it)!!, true) }

        app.step("tap:tab_favorites")
        app.step("tap:editList")
        // The navigation host is looked up to reach the fragment currently shown inside it.
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val screen = host.childFragmentManager.primaryNavigationFragment as ReorderFavoritesFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.list)
        assertTrue(app.waitUntil { list.childCount > 0 })
        // Compared as sets: this test checks which favourites are listed, not their order.
        assertEquals(setOf(1001L, 1003L), (list.adapter as ReorderFavoritesAdapter).items.map { it.selectable.objectId }.toSet())
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        // Every visible row must carry one of the two favourites' titles. The list of rows is the
        // failure message.
        assertTrue(shown.toString(), shown.all { it == "Porto Rock FM" || it == "Norte Pop" })
    }

    companion object {
        /**
         * Servers are shared by the class's tests.
         */
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
