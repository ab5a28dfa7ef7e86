/*
 * Tests the banner wrapper's waterfall over two AdMob configurations, tried in the order premium
 * then normal, and uses AdStandIn.noFillAdUnits to make chosen ad units return no fill. Each test
 * builds an activity and a container, starts the wrapper with onCreate and onStart, and idles the
 * looper so the loads run. It then checks which ad unit the added AdView uses, the container's
 * visibility and the requests recorded in order. The factory's order is public state that can
 * change while a load pass is running.
 */
package com.garlano.coreprovider.ads

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.amazon.admob_adapter.APSAdMobCustomEvent
import com.garlano.coreprovider.ads.banners.BannerDynamicParameters
import com.garlano.coreprovider.ads.banners.BannerWrapper
import com.garlano.coreprovider.ads.banners.factory.DefaultBannerFactory
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.BannerAdsConfiguration
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.consent.GoogleAdsConsent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BannerWrapperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val params = object : BannerDynamicParameters {
        // At 120 s the restart lies far beyond the current clock, and idleMain runs only tasks
        // already due, so no reload runs during a test.
        override fun getRestartTimeMillis() = 120_000L
    }

    @Before
    fun setUp() = resetAdServer()

    /**
     * Two configurations named by nickname and tried in the prioritized order; only the normal one
     * has a sub-partner slot group, which appears in its request extras.
     */
    private fun factory(collapsible: Boolean) = DefaultBannerFactory(
        configurationItems = listOf(
            BannerAdsConfiguration("admob_premium", AdSdkNetwork.ADMOB, "banner-premium", subPartnerId = null),
            BannerAdsConfiguration("admob", AdSdkNetwork.ADMOB, "banner-normal", subPartnerId = "Slot_Banners"),
        ),
        prioritizedNicknames = listOf("admob_premium", "admob"),
        { false },
        supportsCollapsible = collapsible
    )

    @Test
    fun collapsibleBannerFallsBackToNextNetworkAndReportsItsValue() {
        // With no fill on the premium unit, the waterfall has to fall back to banner-normal.
        AdStandIn.noFillAdUnits += "banner-premium"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        val paid = RecordingPaidListener()
        val wrapper = BannerWrapper("collapsible", factory(collapsible = true), params, GoogleAdsConsent(app), paid)

        wrapper.onCreate()
        wrapper.onStart(activity, container)
        idleMain()

        val banner = container.getChildAt(0) as AdView
        assertEquals("banner-normal", banner.adUnitId)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(listOf(PaidAdType.BANNER), paid.events.map { it.first })
        // The last request to banner-normal is the one that filled.
        val request = AdStandIn.requests.last { it.key == "banner-normal" }.value
        // A collapsible banner asks AdMob for collapsible "top" through the network extras.
        assertEquals("top", request.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("collapsible"))
        // The subPartnerId from the configuration reaches the Amazon custom event's extras as the
        // slot group.
        assertEquals("Slot_Banners", request.getNetworkExtrasBundle(APSAdMobCustomEvent::class.java)!!.getString("amazon_custom_event_slot_group"))
    }

    @Test
    fun orderShortenedDuringAPassLoadsFromItsStart() {
        AdStandIn.noFillAdUnits += "banner-premium"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        val factory = factory(collapsible = false)
        val wrapper = BannerWrapper("normal", factory, params, GoogleAdsConsent(app), RecordingPaidListener())

        wrapper.onCreate()
        wrapper.onStart(activity, container)
        // The order changes after onStart but before the looper runs, so the pass is still in
        // progress; it must restart from the first entry of the new list.
        factory.currentNetworksOrder = listOf("admob")
        idleMain()

        assertEquals("banner-normal", (container.getChildAt(0) as AdView).adUnitId)
    }

    @Test
    fun waterfallWithNoFillAnywhereHidesTheContainer() {
        // With both units empty, every network in the order fails.
        AdStandIn.noFillAdUnits += listOf("banner-premium", "banner-normal")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        val wrapper = BannerWrapper("normal", factory(collapsible = false), params, GoogleAdsConsent(app), RecordingPaidListener())

        wrapper.onCreate()
        wrapper.onStart(activity, container)
        idleMain()

        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        // Each unit is requested once, in priority order, with no retry.
        assertEquals(listOf("banner-premium", "banner-normal"), AdStandIn.requests.map { it.key })
    }
}
