/*
 * Plays the mediation host for the display.io AdMob adapters. Each adapter is given a JSON server
 * parameter naming app and placement, and the SDK fetches the ad from a local DioAdServer set
 * through a system property. Every listener callback is appended to events in order. The tests
 * then drive the ad by hand, through layout, click, video completion, page load and close. They
 * check the callback sequence and the impression and click beacon paths the server recorded.
 */
package io.display.adapters.admob

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.VideoView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener
import io.display.sdk.Controller
import io.display.sdk.DioActivity
import io.display.sdk.ads.components.CustomWebView
import io.display.sdk.ads.supers.HtmlAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.adserver.DioAdServer
import java.time.Duration

/** The Google Mobile Ads host's part is played here: it calls the custom events as mediation does. */
@RunWith(RobolectricTestRunner::class)
class DioAdaptersTest {
    private val server = DioAdServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = mutableListOf<String>()
    private var bannerView: View? = null
    /**
     * One object serves both listener interfaces. The banner's onAdLoaded keeps the view for later
     * layout, and both onAdFailedToLoad forms log just the numeric code, so the assertions can
     * compare plain strings.
     */
    private val host = object : CustomEventBannerListener, CustomEventInterstitialListener {
        override fun onAdLoaded(view: View) { bannerView = view; events += "loaded" }
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdFailedToLoad(errorCode: Int) { events += "failed $errorCode" }
        override fun onAdFailedToLoad(adError: AdError) { events += "failed ${adError.code}" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdLeftApplication() { events += "left" }
        override fun onAdOpened() { events += "opened" }
    }

    /**
     * The adapters' server parameter: the server's appId and the placement under test.
     */
    private fun params(placement: String) = """{"appId":"${DioAdServer.APP_ID}","placementId":"$placement"}"""

    /**
     * Each pass idles the main looper so callbacks the SDK posts there can run. After 10 s it
     * fails, listing the events and server hits seen so far.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; events $events, hits ${server.hits}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Before
    fun setUp() {
        server.start()
        System.setProperty("io.display.sdk.server", server.url)
        // Both singletons are cleared so an SDK set up in an earlier test is not reused.
        Controller.instance = null
        DioSdkInitListener.instance = null
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("io.display.sdk.server")
    }

    @Test
    fun bannerFromTheAdServerIsShownClickedAndClosed() {
        // Loading alone reports only loaded; opened has to wait until the view is laid out.
        BannerAdapter().requestBannerAd(app, host, params(DioAdServer.BANNER_PLACEMENT), AdSize.MEDIUM_RECTANGLE, null, null)
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)

        // The host app lays the ad view out below its own content.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        page.setContentView(LinearLayout(page).apply {
            orientation = LinearLayout.VERTICAL
            addView(View(page), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200))
            addView(bannerView)
        })
        // 200 ms of looper time lets the attached, laid-out banner report opened, and its vast-11
        // impression beacon follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("loaded", "opened"), events)
        waitFor { server.hits.any { it.startsWith("/beacon/impression?ad=vast-11") } }

        // The banner's first child is the player container. A click on it reports clicked and
        // left, and starts DioActivity with the click URL in the clk extra.
        val player = (bannerView as ViewGroup).getChildAt(0) as ViewGroup
        player.performClick()
        assertEquals(listOf("loaded", "opened", "clicked", "left"), events)
        val redirect = shadowOf(app).nextStartedActivity
        assertEquals(DioActivity::class.java.name, redirect.component?.className)
        assertEquals(DioAdServer.CLICK_URL, redirect.getStringExtra("clk"))
        waitFor { server.hits.any { it.startsWith("/beacon/click?ad=vast-11") } }

        // The VideoView's completion listener is fired by hand, since Robolectric plays no video;
        // completion reports closed.
        shadowOf(player.getChildAt(0) as VideoView).onCompletionListener.onCompletion(null)
        assertEquals(listOf("loaded", "opened", "clicked", "left", "closed"), events)
    }

    @Test
    fun interstitialFromTheAdServerIsShownClickedAndClosed() {
        val adapter = InterstitialAdapter()
        adapter.requestInterstitialAd(app, host, params(DioAdServer.INTERSTITIAL_PLACEMENT), null, null)
        var ad: HtmlAd? = null
        // Reaches the HtmlAd through the controller: the placement, its first ad request, and that
        // provider's current ad. The wait ends once the ad has a webView.
        waitFor {
            ad = Controller.instance?.placements?.get(DioAdServer.INTERSTITIAL_PLACEMENT)
                ?.adRequests?.values?.firstOrNull()?.adProvider?.currentAd as HtmlAd?
            ad?.webView != null
        }
        val webView = ad!!.webView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.startsWith(CustomWebView.MRAID_JS))
        // Robolectric has no web engine: the test reports the page load as the engine does.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        assertEquals(listOf("loaded"), events)

        // showInterstitial starts DioActivity; the test builds it from that started intent, and
        // setup() brings it up, which reports opened.
        adapter.showInterstitial()
        val activity = Robolectric.buildActivity(DioActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(listOf("loaded", "opened"), events)
        waitFor { server.hits.any { it.startsWith("/beacon/impression?ad=html-12") } }

        // Navigation to the click URL counts as a click. It reports clicked and left, makes the
        // activity start an intent with the URL as data, and sends a click beacon.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, DioAdServer.CLICK_URL)
        assertEquals(listOf("loaded", "opened", "clicked", "left"), events)
        assertEquals(DioAdServer.CLICK_URL, shadowOf(activity.get()).nextStartedActivity.dataString)
        waitFor { server.hits.any { it.startsWith("/beacon/click?ad=html-12") } }

        // The close button is not usable at first; two seconds of looper time make it visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val close = ad!!.container.closeButtonContainedView
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(activity.get().isFinishing)
        // Once the close click has finished the activity and it is destroyed, closed is the last
        // event.
        activity.destroy()
        assertEquals(listOf("loaded", "opened", "clicked", "left", "closed"), events)
    }

    @Test
    fun placementWithoutAdsIsNoFillAndAnUnknownOneAnInternalError() {
        InterstitialAdapter().requestInterstitialAd(app, host, params(DioAdServer.EMPTY_PLACEMENT), null, null)
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("failed 3"), events)

        // An unknown placement fails at once with code 0, so no wait is needed, unlike the server
        // round trip above that ended in 3.
        InterstitialAdapter().requestInterstitialAd(app, host, params("9999"), null, null)
        assertEquals(listOf("failed 3", "failed 0"), events)
    }
}
