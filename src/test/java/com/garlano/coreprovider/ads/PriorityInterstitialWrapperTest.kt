/*
 * Drives PriorityInterstitialWrapper through a Robolectric activity, using two AdMob interstitial
 * configurations where admob_premium comes first in the default order. Each test builds a created
 * and started wrapper and lets loading run with idleMain. It then asks for a show and checks three
 * things: the started ad activity, the InterstitialEvents callbacks kept in events, and the paid
 * events counted by shownCount. The shared AdPreferencesUseCase holds the dismissal time and the
 * zapping click count, which decide whether a later show is allowed.
 */
package com.garlano.coreprovider.ads

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.interstitials.InterstitialDynamicParameters
import com.garlano.coreprovider.ads.interstitials.InterstitialsCombinationRule
import com.garlano.coreprovider.ads.interstitials.PriorityInterstitialWrapper
import com.garlano.coreprovider.ads.interstitials.factory.DefaultInterstitialFactory
import com.garlano.coreprovider.ads.listeners.InterstitialEvents
import com.garlano.coreprovider.consent.GoogleAdsConsent
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.google.android.gms.ads.AdStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PriorityInterstitialWrapperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = AdPreferencesUseCase(app)
    private val paid = RecordingPaidListener()
    /**
     * Holds callback names in arrival order, so tests can assert both which callbacks fired and in
     * what sequence.
     */
    private val events = mutableListOf<String>()
    private val interstitialEvents = object : InterstitialEvents {
        override fun onLoadStart() { events += "loadStart" }
        override fun onDisplayed() { events += "displayed" }
        override fun onShowFailed() { events += "showFailed" }
    }
    /**
     * rule is a var so a test can switch between AND and OR after the wrapper exists; the other
     * values mean no wait before the first interstitial, 2 clicks for a zapping show and 60 s
     * between shows.
     */
    private val params = object : InterstitialDynamicParameters {
        var rule = InterstitialsCombinationRule.OR
        override fun getTimeToFirstInterstitialMillis() = 0L
        override fun getClicksNeededForZappingInterstitial() = 2
        override fun getClicksAndTimeCombination() = rule
        override fun getFixedTimeBetweenInterstitialsMillis() = 60_000L
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        resetAdServer()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * waitForPremium is chosen per test, and order defaults to premium then normal; an order
     * without admob_premium leaves that configuration outside the order.
     */
    private fun wrapper(waitForPremium: Boolean, order: List<String> = listOf("admob_premium", "admob")) = PriorityInterstitialWrapper(
        waitForPremium = waitForPremium,
        hasAppOpenAffectsInterstitial = true,
        interstitialFactory = DefaultInterstitialFactory(
            listOf(
                InterstitialAdsConfiguration("admob_premium", AdSdkNetwork.ADMOB, "inter-premium", subPartnerId = null),
                InterstitialAdsConfiguration("admob", AdSdkNetwork.ADMOB, "inter-normal", subPartnerId = "slot-uuid"),
            ),
            order,
            { false }
        ),
        dynamicParameters = params,
        adConsent = GoogleAdsConsent(app),
        adPreferencesDataSource = prefs,
        adsPaidEventListener = paid,
        editableEvents = interstitialEvents
    ).apply {
        // After onCreate and then onStart(activity), the wrapper is started with the activity it
        // shows on, so tests only need to idle and call showInterstitial.
        onCreate()
        onStart(activity)
    }

    /**
     * Each displayed ad gives one paid event of type INTERSTITIAL, so this counts shows.
     */
    private fun shownCount() = paid.events.count { it.first == PaidAdType.INTERSTITIAL }

    @Test
    fun firstInterstitialOfSessionShowsAndItsDismissalIsRecorded() {
        val wrapper = wrapper(waitForPremium = true)
        // Idling first lets the loads finish, so the show below finds an ad ready.
        idleMain()

        wrapper.showInterstitial()
        val ad = openStartedAd(activity)
        assertEquals(listOf("loadStart", "displayed"), events)
        assertEquals(1, shownCount())

        closeAd(ad)
        // Dismissing stores the dismissal time, from which the fixed 60 s gap is measured, and
        // resets the zapping clicks to 0.
        assertTrue(prefs.getTimestampForLastInterstitialDismissed() > 0)
        assertEquals(0, prefs.getZappingClickCount())
    }

    @Test
    fun clicksAndTimeRulesDecideTheNextInterstitial() {
        val wrapper = wrapper(waitForPremium = false)
        idleMain()
        wrapper.showInterstitial()
        closeAd(openStartedAd(activity))

        // AND: two clicks are enough, but the minute since the dismissal has not passed.
        params.rule = InterstitialsCombinationRule.AND
        wrapper.showInterstitial()
        wrapper.showInterstitial()
        // No started activity means neither click showed an ad.
        assertNull(shadowOf(activity).nextStartedActivity)

        // OR: the clicks alone are enough.
        params.rule = InterstitialsCombinationRule.OR
        // Setting the count to 1 makes the next call the second click, so this show depends only
        // on the click threshold and not on the two AND attempts above.
        prefs.setZappingClickCount(1)
        wrapper.showInterstitial()
        openStartedAd(activity)
        assertEquals(2, shownCount())
    }

    @Test
    fun pendingShowWaitsForThePremiumNetwork() {
        val wrapper = wrapper(waitForPremium = true)

        // The call comes before any idling, so nothing has loaded yet; with waitForPremium set,
        // the request stays pending instead of failing.
        wrapper.showInterstitial()
        assertNull(shadowOf(activity).nextStartedActivity)
        idleMain()

        openStartedAd(activity)
        // The premium unit is requested before the normal one, and the pending show is served
        // exactly once after loading ends.
        assertEquals(listOf("inter-premium", "inter-normal"), AdStandIn.requests.map { it.key })
        assertEquals(1, shownCount())
    }

    @Test
    fun failedPremiumFallsBackToTheBestLoadedNetwork() {
        // The premium unit gets no fill, yet with waitForPremium set an ad from the normal network
        // is still shown.
        AdStandIn.noFillAdUnits += "inter-premium"
        val wrapper = wrapper(waitForPremium = true)
        idleMain()

        wrapper.showInterstitial()
        openStartedAd(activity)
        assertEquals(1, shownCount())
    }

    @Test
    fun networkLeftOutOfTheOrderDoesNotBlockTheShow() {
        // admob_premium is absent from the order, so with waitForPremium false the single listed
        // network is enough for a show.
        val wrapper = wrapper(waitForPremium = false, order = listOf("admob"))
        idleMain()

        wrapper.showInterstitial()
        openStartedAd(activity)
        assertEquals(1, shownCount())
    }

    @Test
    fun noLoadedNetworkReportsShowFailed() {
        // Both units get no fill, so no ad can be shown.
        AdStandIn.noFillAdUnits += listOf("inter-premium", "inter-normal")
        val wrapper = wrapper(waitForPremium = false)
        idleMain()

        wrapper.showInterstitial()
        // displayed never appears; the failed show is reported right after the load start.
        assertEquals(listOf("loadStart", "showFailed"), events)
    }
}
