/*
 * Checks rules of the display.io SDK under Robolectric, each test on its own. It covers Controller
 * initialisation and ad requests against a local DioAdServer, and AdProvider's handling of failing
 * units. MraidAdController is shown passing commands to its MraidAd through a main-thread Handler,
 * and ViewabilityMeasurer reporting only changes. The waitFor helper idles the main looper between
 * polls, so callbacks posted there run while a test waits.
 */
package io.display.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import io.display.sdk.ads.Ad
import io.display.sdk.ads.AdUnit
import io.display.sdk.ads.Banner
import io.display.sdk.ads.components.MraidAdController
import io.display.sdk.ads.components.ViewabilityMeasurer
import io.display.sdk.exceptions.DioSdkException
import io.display.sdk.listeners.AdLoadListener
import io.display.sdk.listeners.AdRequestListener
import io.display.sdk.listeners.SdkInitListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.adserver.DioAdServer
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class DioSdkRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun adRequestKeepsTheUsableAdsOfTheAnswerAndInitNeedsAKnownApp() {
        val server = DioAdServer()
        server.start()
        // The controller is pointed at the local server through this property; finally clears it
        // again so other tests start without it.
        System.setProperty("io.display.sdk.server", server.url)
        try {
            // The banner placement answers with two ads, but only one banner unit, the video VAST
            // one, is kept as pending.
            server.inventory[DioAdServer.BANNER_PLACEMENT] = listOf("native-3", "vast-11")
            val controller = Controller()
            Controller.instance = controller
            val results = mutableListOf<String>()
            controller.setSdkInitListener(object : SdkInitListener {
                override fun onInit() { results += "init" }
                override fun onInitError(errorString: String) { results += "error $errorString" }
            })
            // An unknown app id ends in onInitError with HTTP 404 and leaves the controller
            // uninitialised. The same controller then initialises with the right id, so a failed
            // init does not block a retry.
            controller.init(app, "other-app")
            waitFor { results.isNotEmpty() }
            assertEquals(listOf("error HTTP 404"), results)
            assertFalse(controller.isInitialized)

            controller.init(app, DioAdServer.APP_ID)
            waitFor { results.size == 2 }
            // The request's id starts with AdRequest@, and each unit it yields carries that id and
            // the placement as requestId and placementId.
            val request = controller.getPlacement(DioAdServer.BANNER_PLACEMENT).newAdRequest()
            assertTrue(request.id.startsWith("AdRequest@"))
            var provider: AdProvider? = null
            request.setAdRequestListener(object : AdRequestListener {
                override fun onAdReceived(adProvider: AdProvider) { provider = adProvider }
                override fun onNoAds() { results += "no ads" }
            })
            // The answer arrives asynchronously; onAdReceived hands over an AdProvider whose
            // pendingAds are the units kept from it.
            request.requestAd()
            waitFor { provider != null }
            val unit = provider!!.pendingAds.single()
            assertTrue(unit is Banner.VideoVastBanner && unit.isBanner)
            assertEquals(DioAdServer.BANNER_PLACEMENT, unit.placementId)
            assertEquals(request.id, unit.requestId)
        } finally {
            server.stop()
            System.clearProperty("io.display.sdk.server")
        }
    }

    @Test
    fun providerReportsOnlyTheLastFailureAndLoadsOnce() {
        // Each call builds a fresh videoVast banner unit with an empty VAST element as markup,
        // which fails to load.
        val broken = { AdUnit.factory("r1", JSONObject("""{"type":"banner","subtype":"videoVast","data":{"markup":"<VAST/>"}}"""), null) }
        val provider = AdProvider(LinkedList(listOf(broken(), broken())))
        var failures = 0
        provider.setAdLoadListener(object : AdLoadListener {
            override fun onLoaded(ad: Ad) {}
            override fun onFailedToLoad() { failures++ }
        })
        // Both units fail and are used up, yet onFailedToLoad is called once, after the last.
        provider.loadAd()
        assertEquals(1, failures)
        assertTrue(provider.pendingAds.isEmpty())
        // With no units left, a second loadAd throws DioSdkException instead of reporting another
        // failure.
        assertTrue(runCatching { provider.loadAd() }.exceptionOrNull() is DioSdkException)
    }

    @Test
    fun mraidCommandsReachTheAdInOrderAndSupportsChecksTheDevice() {
        val calls = mutableListOf<String>()
        // A dynamic proxy records every MraidAd call with its arguments and answers by return
        // type. It returns the app for Context, false for booleans, default for strings and null
        // otherwise, so the bridge runs with no real ad.
        val ad = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MraidAdController.MraidAd::class.java)) { _, method, args ->
            calls += method.name + (args?.joinToString(prefix = "(", postfix = ")") ?: "")
            when (method.returnType) {
                Context::class.java -> app
                java.lang.Boolean.TYPE -> false
                String::class.java -> "default"
                else -> null
            }
        } as MraidAdController.MraidAd
        val bridge = MraidAdController(Handler(Looper.getMainLooper()), ad)

        // state is read from the ad's getContainerState straight away, the only call made before
        // the looper runs.
        assertEquals("3.0", bridge.version)
        assertEquals("default", bridge.state)
        // close and open are posted to the main handler, so nothing reaches the ad yet. Once the
        // looper runs, close becomes setViewable(false), setContainerState(hidden) and closeAd,
        // followed by openUri in command order.
        bridge.close()
        bridge.open("https://advertiser.example/x")
        assertEquals(listOf("getContainerState"), calls)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("getContainerState", "setViewable(false)", "setContainerState(hidden)", "closeAd",
            "openUri(https://advertiser.example/x)"), calls)

        // supports("location") depends on the fine location permission, and an unknown feature is
        // false.
        assertFalse(bridge.supports("location"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(bridge.supports("location"))
        assertFalse(bridge.supports("teleport"))
    }

    @Test
    fun viewabilityIsReportedOnlyWhenItChangesUntilStopped() {
        // The tracked view sits below a 100 px spacer, inside a FrameLayout with 10 px of top
        // padding.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(page)
        page.setContentView(LinearLayout(page).apply {
            orientation = LinearLayout.VERTICAL
            addView(View(page), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100))
            addView(FrameLayout(page).apply {
                setPadding(0, 10, 0, 0)
                addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100))
            })
        })
        val reported = mutableListOf<Int>()
        val measurer = ViewabilityMeasurer(50)
        measurer.setOnViewabilityChangeListener(object : ViewabilityMeasurer.OnViewabilityChangeListener() {
            override fun onViewabilityChange(visibilityPercents: Int) { reported += visibilityPercents }
        })
        // After 200 ms of looper time, the laid-out 100 px view is reported once, at 100 percent.
        measurer.track(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(100), reported)

        // At 100,000 px tall, most of the view lies outside the window, so a second, lower
        // percentage is reported.
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(2, reported.size)
        assertTrue(reported[1] < 100)

        // After stopTracking, shrinking the view back would raise its visibility again, yet no
        // third value is reported.
        measurer.stopTracking()
        view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(2, reported.size)
    }
}
