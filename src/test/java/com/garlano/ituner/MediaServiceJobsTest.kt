/*
 * Runs MediaService2 under the test application against two local HTTP servers. One is a catalog
 * server loaded from a per-test copy of the catalog file; the other is the tone stream server that
 * answers stream and episode URLs. Setup rewrites the catalog's stream addresses to the stream
 * server, points the API at the catalog through system properties, loads the radios into the
 * database and makes one stream fail, all before the service is created. Tests send commands into
 * the session callback, run the main looper, and poll the session's state and title. Teardown
 * destroys the service before closing both servers.
 */
package com.garlano.ituner

import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.data.APISyncService
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.mediabrowser.CarMediaBrowser
import com.garlano.ituner.media.service2.queue.PlaylistOrigin
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.repositories.search.SearchRepositoryImpl
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import server.catalog.CatalogServer
import server.stream.ToneStreamServer

/**
 * The playback service as MyApplication starts it, against the catalog server and the tone stream
 * server (every station stream and podcast episode of the catalog is served as a tone).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestTunerApplication::class, shadows = [ShadowTunerCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class MediaServiceJobsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * This is the TestTunerApplication named in Config, seen as MyApplication.
     */
    private val app: MyApplication = ApplicationProvider.getApplicationContext()
    private lateinit var catalog: CatalogServer
    private lateinit var streams: ToneStreamServer
    private lateinit var session: DaoSession
    private lateinit var service: ServiceController<MediaService2>

    @Before
    fun setUp() {
        // The stream server is built with 0, and its addresses are always taken from url(), never
        // from a fixed port.
        streams = ToneStreamServer(0)
        streams.setToneSeconds(120)
        val catalogFile = folder.newFile("catalog.json")
        // The catalog file hard-codes stream and episode URLs on a fixed address. Replacing those
        // prefixes with the stream server's addresses makes the catalog point at this test's
        // server.
        catalogFile.writeText(
            File("stubs/server/catalog/catalog.json").readText()
                .replace("http://127.0.0.1:18090/streams/", streams.url("/streams/"))
                .replace("http://127.0.0.1:18090/episodes/", streams.url("/episodes/"))
        )
        catalog = CatalogServer(catalogFile, "local")
        catalog.start(0)
        // These properties are set before API.init and before any request, so API and metadata
        // calls go to the catalog server.
        System.setProperty("mytuner.api.url", catalog.url)
        System.setProperty("mytuner.metadata.url", catalog.url + "api/")
        System.setProperty("mytuner.apple.url", catalog.url)
        API.init(app)
        // This is the application's own DAO session, so the rows the update writes are the ones
        // the service reads.
        session = app.daoSession
        // Loads the catalog radios into that database for app codename "countryradios" and locale
        // pt_PT.
        API.updateRadios(session, 0, "countryradios", "1.0", "pt_PT")
        // The catalogue the app ships with already holds the stations: their streams move here too.
        session.gdaoStreamDao.loadAll().forEach {
            // Keeps only the file name of each stored stream URL and rebuilds it under the stream
            // server. For example, a URL ending in /1001.mp3 becomes
            // streams.url("/streams/1001.mp3").
            it.url = streams.url("/streams/" + it.url.substringAfterLast('/'))
            session.gdaoStreamDao.update(it)
        }
        // The first stream of Porto Rock FM is gone: its second one has to be used.
        streams.fail("/streams/1001.mp3")

        // The service is created last, after the database rows and the failing stream are in
        // place, so its first playback request sees them.
        service = Robolectric.buildService(MediaService2::class.java).create()
    }

    @After
    fun tearDown() {
        // The service goes first, while the servers it streams from still answer.
        service.destroy()
        streams.close()
        catalog.stop()
    }

    // Robolectric's media controller is not wired to the session, so the session is driven and
    // read directly: its callback receives the commands, its state is what controllers would get.
    private val sessionImpl: Any
        get() = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<MediaSessionCompat>(service.get(), "session"), "mImpl")
    /**
     * Calls the session's callback getter, so commands reach the service's own
     * MediaSessionCompat.Callback as if a controller had sent them.
     */
    private val commands: MediaSessionCompat.Callback
        get() = ReflectionHelpers.callInstanceMethod(sessionImpl, "getCallback")
    /**
     * Null until the service publishes a playback state; any comparison with it is false until
     * then.
     */
    private val state: Int?
        get() = ReflectionHelpers.callInstanceMethod<PlaybackStateCompat?>(sessionImpl, "getPlaybackState")?.state
    /**
     * Read from the session field that holds the last metadata set on it.
     */
    private val metadata: MediaMetadataCompat?
        get() = ReflectionHelpers.getField(sessionImpl, "mMetadata")
    /**
     * Null when there is no metadata or it maps to no display info.
     */
    private val title: String?
        get() = metadata?.let { MediaMetadataUtils.fromMetadataToDisplayInfo(it)?.title }

    /**
     * Runs the command on the callback, then idles the main looper so work the service posted
     * there runs before the test checks anything.
     */
    private fun send(command: MediaSessionCompat.Callback.() -> Unit) {
        commands.command()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each round advances the main looper's clock by 100 ms and sleeps 20 ms of real time so
     * server threads can answer. After 30 real seconds the assertion fails and reports the state,
     * the error message and the stream requests seen so far.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out waiting for $what (state=$state ${ReflectionHelpers.callInstanceMethod<PlaybackStateCompat?>(sessionImpl, "getPlaybackState")?.errorMessage}, requests=${streams.requests()})", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Requires both the playing state and a matching title, because the state alone could belong
     * to an earlier item.
     */
    private fun isPlaying(radioTitle: String) = state == PlaybackStateCompat.STATE_PLAYING && title == radioTitle

    @Test
    fun applicationStartSetsUpTheAppAndItsDefaults() {
        // Checks what the application's onCreate left behind: itself as the singleton, the app
        // codename, and the default alarm time and sleep timer duration.
        assertSame(app, MyApplication.getInstance())
        assertEquals("countryradios", AppSettingsManager.appCodename)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("08:00", prefs.getString(app.getString(R.string.pref_key_alarm_time), null))
        assertEquals(15, prefs.getInt(app.getString(R.string.pref_key_sleep_timer_duration), 0))
    }

    @Test
    fun aRadioFallsBackToItsNextStreamAndIsKeptInRecentsAndStatistics() {
        // Asks for radio 1001, whose first stream the setup made fail; the extras bundle travels
        // with the request.
        send { onPlayFromMediaId("Radio:1001", bundleOf("tordato.STATISTICS" to "TEST")) }

        waitFor("Porto Rock FM playing") { isPlaying("Porto Rock FM") }
        // distinct() collapses repeated requests, so the list shows the order of URLs tried: the
        // failing .mp3, then the .aac that played.
        assertEquals(listOf("/streams/1001.mp3", "/streams/1001.aac"), streams.requests().distinct())
        assertTrue(streams.icyRequests().contains("/streams/1001.aac"))
        // Playing a radio records it as recent in the same database session.
        assertTrue(UserSelectedEntityQueries.isRecent(session, Radio.get(session, 1001)))

        // A heart rating marks the radio as favourite, and the custom action with false removes
        // it. Both take effect asynchronously, hence the polling.
        send { onSetRating(RatingCompat.newHeartRating(true)) }
        waitFor("favourite") { UserSelectedEntityQueries.isFavorite(session, Radio.get(session, 1001)) }
        send { onCustomAction(MediaService2.customActionFavorite(false), null) }
        waitFor("no favourite") { !UserSelectedEntityQueries.isFavorite(session, Radio.get(session, 1001)) }

        // Pause and then stop, each waited for, so the play has ended before statistics are sent.
        send { onPause() }
        waitFor("paused") { state == PlaybackStateCompat.STATE_PAUSED }
        send { onStop() }
        waitFor("stopped") { state == PlaybackStateCompat.STATE_STOPPED }

        // The finished play is uploaded with the statistics by the sync service (for the device
        // the app registered at its first start).
        Preferences.setDeviceToken("device-1")
        // Creates and starts the sync service once. The upload uses the device token set just
        // above, and the test polls the server's statistics list for it.
        Robolectric.buildService(APISyncService::class.java).create().startCommand(0, 1)
        waitFor("statistics upload") { catalog.statistics.isNotEmpty() }
        // The upload is matched as text for the radio id, and the assertion message prints it on
        // failure.
        assertTrue(catalog.statistics.toString(), catalog.statistics.toString().contains("1001"))
    }

    @Test
    fun podcastEpisodesPlayInTheirPodcastsOrder() {
        // Episodes of podcast 7001 in the repository's order; !! fails the test if none come back.
        val episodes = PodcastsRepository.getEpisodesForPodcast(7001, true)!!
        send { onPlayFromMediaId(episodes[0].mediaID, null) }
        waitFor("first episode") { isPlaying(episodes[0].title) }

        // Next must move to the second episode. After a 500 ms seek, previous must land on the
        // first episode.
        send { onSkipToNext() }
        waitFor("second episode") { isPlaying(episodes[1].title) }
        send { onSeekTo(500) }
        send { onSkipToPrevious() }
        waitFor("first episode again") { isPlaying(episodes[0].title) }
    }

    @Test
    fun searchAndTheAlarmCommandPlayTheirStation() {
        // The app sets its country at start-up; the search looks for stations of that country.
        Preferences.setDefaultCountryCode("pt")
        send { onPlayFromSearch("Lisboa", null) }
        waitFor("searched station") { isPlaying("Lisboa News Radio") }

        // The alarm command plays the station whose id is stored in the alarm radio preference,
        // here 1003.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_key_alarm_radio), "1003").commit()
        send { onCommand(MediaService2.COMMAND_PLAY_ALARM, null, null) }
        waitFor("alarm station") { isPlaying("Norte Pop") }
    }

    @Test
    fun inCarBrowserListsTheCatalogAndMapsItsQueues() {
        // Built directly from repositories rather than taken from the running service;
        // GetLastLocationAny is passed both to the country content and to the browser.
        val content = AppContentRepository(CountryContentRepository(GetLastLocationAny), UserContentRepository())
        val browser = CarMediaBrowser(app, content, SearchRepositoryImpl, GetLastLocationAny) { "token" }

        // The root's children must include top stations and podcasts; only their media ids are
        // compared.
        val root = browser.loadNode(CarMediaBrowser.BROWSABLE_ROOT)!!.map { it.mediaId }
        assertTrue(root.containsAll(listOf(CarMediaBrowser.BROWSABLE_TOP_STATIONS, CarMediaBrowser.BROWSABLE_PODCASTS)))
        val top = browser.loadNode(CarMediaBrowser.BROWSABLE_TOP_STATIONS)!!
        // All top stations must be playable, and radio 1001 must be among them.
        assertTrue(top.all { it.isPlayable } && top.any { it.mediaId == "Radio:1001" })
        // A region detail parent id ending in 5 maps to RegionStations(5), and a null parent maps
        // to None.
        assertEquals(PlaylistOrigin.RegionStations(5), browser.mapParentIdToPlaylist("NAV_STATION_REGION_DETAIL/5"))
        assertEquals(PlaylistOrigin.None, browser.mapParentIdToPlaylist(null))
    }
}
