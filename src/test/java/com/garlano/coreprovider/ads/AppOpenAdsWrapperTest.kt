/*
 * Tests the app-open ad wrapper. Before each test it clears the shared ad state and builds the
 * wrapper with one AdMob configuration and a recording paid listener. Its show-success callback
 * counts shows, and the remote parameters allow ads from the background at least 10 minutes apart.
 * Each test loads an ad, idles the looper so the load completes, shows it on an activity, opens
 * and closes the full-screen activity through the shared helpers, and then checks isShowing, the
 * paid events, the stored dismissal time and whether a later background show is allowed.
 */
package com.garlano.coreprovider.ads

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.ads.appopen.AppOpenAdsWrapper
import com.garlano.coreprovider.ads.appopen.AppOpenRemoteParameters
import com.garlano.coreprovider.ads.appopen.factory.DefaultAppOpenAdsFactory
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.listeners.AppOpenEvents
import com.garlano.coreprovider.consent.GoogleAdsConsent
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppOpenAdsWrapperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same preferences object goes to the wrapper, so the test can read the dismissal
     * timestamp the wrapper stores.
     */
    private val prefs = AdPreferencesUseCase(app)
    private val paid = RecordingPaidListener()
    private var shown = 0
    private lateinit var activity: Activity
    private lateinit var wrapper: AppOpenAdsWrapper

    @Before
    fun setUp() {
        resetAdServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        wrapper = AppOpenAdsWrapper(
            adsFactory = DefaultAppOpenAdsFactory(SimpleAdsConfiguration("admob", AdSdkNetwork.ADMOB, "app-open")),
            affectsInterstitial = true,
            adsConsent = GoogleAdsConsent(app),
            adPreferencesDataSource = prefs,
            appOpenAdsCallback = { 5 },
            application = app,
            adsPaidEventListener = paid,
            editableEvents = object : AppOpenEvents {
                override fun onShowSuccess() { shown++ }
            },
        )
        // The 10 minutes between background ads is what holds back the background show in the
        // second test.
        wrapper.updateRemoteParameters(
            showAppOpenAds = true,
            newRemoteParameters = AppOpenRemoteParameters.parse(
                """{"enable_show_from_background":true,"app_open_multiple":true,"minutes_between_background_ads":10}"""
            )
        )
    }

    @Test
    fun loadedAdShowsAndItsDismissalIsRecorded() {
        wrapper.loadAd()
        // The load completes only once the main looper runs.
        idleMain()

        // Returns true only when a loaded ad was handed to the activity; the full-screen activity
        // still has to be opened.
        assertTrue(wrapper.showAdIfAvailable(activity, cameFromBackground = false))
        val ad = openStartedAd(activity)
        assertTrue(wrapper.isShowing)
        assertEquals(1, shown)
        // Exactly one paid event, of type APP_OPEN, is reported for the one show.
        assertEquals(listOf(PaidAdType.APP_OPEN), paid.events.map { it.first })

        closeAd(ad)
        assertFalse(wrapper.isShowing)
        // Dismissal stores a positive timestamp, which the background-interval check then relies
        // on.
        assertTrue(prefs.getTimestampForLastAppOpenDismissed() > 0)
    }

    @Test
    fun adFromBackgroundWaitsTheMinutesBetweenAds() {
        wrapper.loadAd()
        idleMain()
        // The first show is not from the background, so the 10-minute gap does not apply to it.
        wrapper.showAdIfAvailable(activity, cameFromBackground = false)
        closeAd(openStartedAd(activity))

        // The dismissal reloaded an ad, but the last one was dismissed less than 10 minutes ago.
        assertFalse(wrapper.showAdIfAvailable(activity, cameFromBackground = true))
        // The same reloaded ad may still show when the app did not come from the background.
        assertTrue(wrapper.showAdIfAvailable(activity, cameFromBackground = false))
    }
}
