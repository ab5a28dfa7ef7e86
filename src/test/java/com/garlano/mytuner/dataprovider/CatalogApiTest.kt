package com.garlano.mytuner.dataprovider

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.application.GeolocationCodesCallback
import com.garlano.mytuner.dataprovider.api.API
import com.garlano.mytuner.dataprovider.api.APIResponse
import com.garlano.mytuner.dataprovider.api.MetadataAPI
import com.garlano.mytuner.dataprovider.db.DatabaseManager
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent
import com.garlano.mytuner.dataprovider.db.objects.AppVolumeChange
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Setting
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.catalog.CatalogServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
class CatalogApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: CatalogServer
    private lateinit var session: DaoSession

    @Before
    fun setUp() {
        server = CatalogServer(File("stubs/server/catalog/catalog.json"), "local")
        server.start(0)
        System.setProperty("mytuner.api.url", server.url)
        System.setProperty("mytuner.metadata.url", server.url + "api/")
        API.init(context)
        session = DatabaseManager.initialize(context)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun updateRadiosWritesTheNewCatalogRows() {
        assertNull(Radio.get(session, 1005))

        API.updateRadios(session, Setting.getLongSetting(session, "setting_key.server_timestamp", 0), "countryradios", "1.0", "pt_PT")

        val radio = Radio.get(session, 1005)!!
        assertEquals("Porto Jazz Nova", radio.name)
        assertEquals("http://127.0.0.1:18090/streams/1005.mp3", radio.urls.single().popNextUnresolvedOrNull()!!.singleURL)
        assertEquals(1765700000L, Setting.getLongSetting(session, "setting_key.server_timestamp", 0))
        assertEquals("pt_PT", Setting.getStringSetting(session, "setting_key.current_locale", null))
    }

    @Test
    fun searchFindsRadiosAndPodcastsAndTakesFeedback() {
        val result = API.search("rock", "countryradios", "PT", "pt_PT", "token")!!
        assertEquals(listOf(1001L), result.stations)
        assertEquals(listOf("Rock Talk"), result.podcasts.map { it.name })

        val single = API.searchSingle(session, "porto", "countryradios", "PT", "pt_PT", "token")
        assertEquals(listOf("Porto Rock FM", "Porto Stories"), single.map { it.title })
        assertTrue(single[1] is Podcast)

        API.searchFeedback("countryradios", result.searchUuid!!, 0, "radio", 1001)
        val deadline = System.currentTimeMillis() + 5000
        while (server.searchFeedback.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1001L, server.searchFeedback.single().get("clicked_object_id").asLong)
    }

    @Test
    fun homeTabsAndPodcastsComeFromTheCatalog() {
        val home = API.getHomeTabs("countryradios", "PT", "pt_PT", "token", "auto").get(10, TimeUnit.SECONDS)
        assertEquals(listOf(1001L, 1002L, 1003L, 1005L), home.tabs[0].tabItems!!.map { it.radioId })
        assertEquals(7001L, home.tabs[1].tabItems!![0].podcast!!.id)

        assertEquals(listOf(7001L, 7002L), API.getPodcasts("PT")!!.map { it.id })
        assertEquals(listOf(7002L), API.getPodcasts("ES")!!.map { it.id })
        assertEquals("Weekly rock news.", API.getPodcastInfo(7002)!!.description)
        assertNull(API.getPodcastInfo(9999))

        val episode = PodcastEpisode(API.getPodcastEpisodes(7001)!![1], 7001, "art")
        assertEquals("PodcastEpisode:70012/Podcast:7001", episode.mediaID)
        assertEquals("http://127.0.0.1:18090/episodes/70012.mp3", episode.urls.single().popNextUnresolvedOrNull()!!.singleURL)
    }

    @Test
    fun deviceRegistrationGeolocationAndStatisticsUpload() {
        val token = API.registerDevice("countryradios", "1.0")!!.get(5, TimeUnit.SECONDS).deviceToken!!
        assertEquals("countryradios", server.devices.single().get("app_codename").asString)
        assertEquals(0, API.registerPushToken("countryradios", token, "fcm-token")!!.get().errorCode)
        assertEquals("fcm-token", server.pushTokens.single().get("firebase_push_token").asString)
        assertEquals(listOf("PT", "EU"), API.getGeolocationCodes("countryradios")!!.get().codes.toList())

        AppUsageEvent.createSessionStartupEvent(session, "s1", Date())
        AppVolumeChange.reportEvent(session, Date(), 0.2f, 0.8f)
        API.sendStatistics(session, "countryradios", "1.0", token, "")

        val upload = server.statistics.single()
        assertEquals(1, upload.getAsJsonArray("app_usage").size())
        assertEquals(0.8, upload.getAsJsonArray("volume_changes")[0].asJsonObject.get("end_volume").asDouble, 0.001)
        assertTrue(AppUsageEvent.getAll(session)!!.isEmpty())
        assertTrue(AppVolumeChange.getAll(session).isEmpty())
    }

    @Test
    fun geolocationCodesReadBackFromTheirCacheStillMatchAndANullAnswerEndsTheWait() {
        val app = context as Application
        GeolocationCodesCallback(app).onSuccess(APIResponse.Geolocation().apply { latitude = 40.4; longitude = -3.7; codes = arrayOf("ES", "PT") })
        // a later start within two days reads the codes back from the preferences
        AppSettingsManager.geolocation = null
        AppSettingsManager.getGeolocationCodes(app)
        assertTrue(AppSettingsManager.isGeolocationPermitted(Radio.get(session, 1001)!!))

        AppSettingsManager.loadingGeolocation = true
        GeolocationCodesCallback(app).onSuccess(null)
        assertFalse(AppSettingsManager.loadingGeolocation)
        AppSettingsManager.geolocation = null
    }

    @Test
    fun nowPlayingMetadataIsSignedAndAnswered() {
        MetadataAPI.init(context, "local")
        val metadata = MetadataAPI.getMetadataForRadio("countryradios", 1001, 1765700000, "token")!!
        assertEquals("Harbour Lights", metadata.trackName)
        assertTrue(MetadataAPI.getMetadataForRadio("countryradios", 1002, 1765700000, "token")!!.noMetadataAvailable)

        MetadataAPI.init(context, "wrong secret")
        assertNull(MetadataAPI.getMetadataForRadio("countryradios", 1001, 1765700001, "token"))
    }

    @Test
    fun onlyNonNetworkFailuresAreReported() {
        assertFalse(API.shouldReportFutureException(ExecutionException(IOException("offline"))))
        assertTrue(API.shouldReportFutureException(IllegalStateException("bad answer")))
        assertNotNull(API.getPodcasts("PT"))
    }
}
