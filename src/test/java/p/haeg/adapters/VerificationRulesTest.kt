/*
 * Checks how adapters and helpers treat edge input: absent config sections, reads past a list's
 * end, request bodies at the size limit, error and non-200 answers, a failed ad load, and an
 * AppLovin activity that appears only after the ad is shown. HTTP goes to a LocalHttpsServer;
 * CurrentActivity and the no-fill list are process-wide and are put back when a test ends.
 */
package p.haeg.adapters

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.applovin.adview.AppLovinFullscreenActivity
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.my.target.nativeads.NativeAd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VerificationRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The parser reads only the object under its format key, so with banner the interstitial
     * section is never seen and obj's k is null. With no config at all every k is null, while
     * dpc's d still defaults to 500.
     */
    @Test
    fun adConfigParserReadsOnlyItsFormatsSection() {
        val config = JSONObject("""{"banner":{"wv":{"k":"webView","md":3},"cid":{"k":"creativeId","jk":["crid"]},
            "dpc":{"k":"AdWebView","d":250,"mt":8}},"interstitial":{"obj":{"k":"ad"}}}""")
        val parser = AdConfigParser(config, "banner")
        assertEquals("webView", parser.getWvConfig().k)
        assertEquals(3, parser.getWvConfig().md)
        assertEquals(listOf("crid"), parser.getCidConfig().jk)
        assertEquals(250L, parser.getDpcConfig().d)
        assertEquals(8, parser.getDpcConfig().mt)
        assertNull(parser.getObjConfig().k)

        val empty = AdConfigParser(null, "banner")
        assertNull(empty.getWvConfig().k)
        assertEquals(500L, empty.getDpcConfig().d)
    }

    /**
     * get answers null for any index at or past size, index 0 after clear included, instead of
     * throwing.
     */
    @Test
    fun threadSafeListAnswersNullPastItsEnd() {
        val list = ThreadSafeList<String>()
        list.add("start")
        list.add("complete")
        assertEquals(2, list.size())
        assertEquals("complete", list.get(1))
        assertNull(list.get(2))
        list.clear()
        assertNull(list.get(0))
    }

    /**
     * A body exactly MAX_REQUEST_SIZE characters long already gets 413 and never reaches the
     * server, so the limit is checked before sending. A 503 still has its body read, here as a
     * String.
     */
    @Test
    fun httpRequestTaskAnswersOversizedBodiesLocallyAndReadsErrorAnswers() {
        LocalHttpsServer { 503 to "busy" }.use { server ->
            val big = "x".repeat(HttpRequestTask.MAX_REQUEST_SIZE)
            assertEquals(413, HttpRequestTask(RequestData(server.url, "https", bodyText = big), String::class.java).call()!!.code)
            assertTrue(server.requests.isEmpty())

            val error = HttpRequestTask(RequestData(server.url, "https", bodyText = "{}"), String::class.java).call()!!
            assertEquals(503, error.code)
            assertEquals("busy", error.parsedBody)
            // Only HTTPS is spoken: a plain HTTP URL, or none, gives no response.
            assertNull(HttpRequestTask(RequestData("http://127.0.0.1:9/", "https", "GET"), String::class.java).call())
            assertNull(HttpRequestTask(RequestData(null, "https", "GET"), String::class.java).call())
        }
    }

    /**
     * 201 is read like 200: its body is parsed too.
     */
    @Test
    fun httpRequestTaskReadsTheBodyOfAnyOtherSuccessCode() {
        LocalHttpsServer { 201 to "made" }.use { server ->
            val created = HttpRequestTask(RequestData(server.url, "https", bodyText = "{}"), String::class.java).call()!!
            assertEquals(201, created.code)
            assertEquals("made", created.parsedBody)
        }
    }

    /**
     * A unit on the no-fill list fails with ERROR_CODE_NO_FILL; the adapter passes the error to
     * the app's callback unchanged and makes no tracker. The unit is taken off again because the
     * list is shared.
     */
    @Test
    fun adMobInterstitialAdapterPassesAFailedLoadStraightOn() {
        AdStandIn.noFillAdUnits += "unit-empty"
        val codes = mutableListOf<Int>()
        val adapter = AdMobInterstitialAdapter(FullscreenAdWrapper.AdLoadData(object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { codes += loadAdError.code }
        }, "unit-empty", null))

        InterstitialAd.load(app, "unit-empty", AdRequest.Builder().build(), adapter.adLoadCallback as InterstitialAdLoadCallback)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AdRequest.ERROR_CODE_NO_FILL), codes)
        assertNull(adapter.adTracker)
        AdStandIn.noFillAdUnits -= "unit-empty"
    }

    /**
     * At show no activity is current, so only DISPLAYED fires; the adapter keeps waiting, and once
     * an AppLovinFullscreenActivity is current, 400 ms of looper time is enough for
     * ACTIVITY_DISPLAYED.
     */
    @Test
    fun interstitialAdapterWaitsForTheAppLovinActivity() {
        AdConfigRegistry.register(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL, AdConfig(DelaySettings(100, 1000, 2.0)))
        val events = mutableListOf<AdEventType>()
        val params = AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, Any(), AdFormat.INTERSTITIAL, "applovin"), null).apply {
            eventHandler = AdStateListener { event, _ -> events += event }
        }
        val adapter = InterstitialAdapter(params)
        CurrentActivity.set(null)

        adapter.onAdShown(null)
        assertEquals(listOf(AdEventType.ON_AD_DISPLAYED), events)
        CurrentActivity.set(Robolectric.buildActivity(AppLovinFullscreenActivity::class.java).setup().get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf(AdEventType.ON_AD_DISPLAYED, AdEventType.ON_AD_ACTIVITY_DISPLAYED), events)
        CurrentActivity.set(null)
    }

    /**
     * The current activity is the app's own, not AppLovin's, so showing reports DISPLAYED alone.
     */
    @Test
    fun interstitialAdapterShownOverTheAppsOwnActivityWaitsForTheAppLovinActivity() {
        AdConfigRegistry.register(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL, AdConfig(DelaySettings(100, 1000, 2.0)))
        val events = mutableListOf<AdEventType>()
        val params = AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, Any(), AdFormat.INTERSTITIAL, "applovin"), null).apply {
            eventHandler = AdStateListener { event, _ -> events += event }
        }
        CurrentActivity.set(Robolectric.buildActivity(Activity::class.java).setup().get())

        InterstitialAdapter(params).onAdShown(null)
        assertEquals(listOf(AdEventType.ON_AD_DISPLAYED), events)
        CurrentActivity.set(null)
    }

    /**
     * Without a source name the NativeAd gives no result, and no ad source is recorded.
     */
    @Test
    fun myTargetNativeAdapterSkipsAnAdWithoutASource() {
        val adapter = MyTargetNativeAdapter(MediationParams(AdSdk.ADMOB, "unit-mt"))

        assertNull(adapter.onAdLoaded(NativeAd(7, app)))
        assertEquals("", adapter.adNetworkParams?.mediatorExtraData?.adSource ?: "")
    }
}
