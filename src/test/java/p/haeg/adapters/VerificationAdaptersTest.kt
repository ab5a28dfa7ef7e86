/*
 * Feeds the verification pieces their inputs and checks the output: URL sets and JSON URL lists go
 * to UrlBlockChecker, reward calls to RewardCallTracker, cache URLs to PrebidCacheHandler, and
 * AD_BLOCKED bus events to ExoPlayerAdapter2. RewardCallTracker, PrebidDataHolder and
 * AdConfigRegistry hold process-wide state, so each test resets or registers it before use.
 * Delayed work is run by idling Robolectric's main looper.
 */
package p.haeg.adapters

import android.app.Application
import android.os.Looper
import android.util.ArrayMap
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.appharbr.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.AdStateResult
import com.appharbr.sdk.engine.adformat.AdFormat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.lang.ref.WeakReference
import java.time.Duration

/** The verification engine's part is played here: it sets rules, configs and bid data, and publishes verdicts. */
@RunWith(RobolectricTestRunner::class)
class VerificationAdaptersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Only hosts the UrlBlocker lists are acted on: cdn.example is unlisted and reaches no
     * callback. blockUrls hands the blocked URL to onBlockResults, then reports onAdBlocked and
     * the blocked set, records BLOCKED with that URL as reason, and returns true.
     */
    @Test
    fun urlBlockCheckerBlocksAListedUrlAndReportsAnother() {
        val heard = mutableListOf<String>()
        val listener = object : AdListener {
            override fun onHtmlReady(webView: WeakReference<WebView>?, html: String) { heard += "html" }
            override fun onAutoplay(url: String) { heard += "autoplay $url" }
            override fun onBlockResults(webView: WeakReference<WebView>, results: List<UrlResult>, callback: BlockResultCallback) {
                heard += "block ${results.map { it.url }}"
                // Answered inside the call, so the whole block flow has run by the time blockUrls
                // returns.
                callback.onResult()
            }
            override fun onReportResults(webView: WeakReference<WebView>, results: List<UrlResult>, immediate: Boolean, retry: Boolean) { heard += "report ${results.map { it.url }}" }
            override fun onAdBlocked() { heard += "blocked" }
            override fun onUrlsBlocked(webView: WeakReference<WebView>, blockedUrls: Set<String>) { heard += "urls blocked $blockedUrls" }
            override fun onUrlsReported(webView: WeakReference<WebView>, blockedUrls: Set<String>, reportedUrls: Set<String>) { heard += "urls reported $reportedUrls" }
            override fun onBlockOnly(webView: WeakReference<WebView>) { heard += "block only" }
        }
        val blocker = UrlBlocker(mapOf("malware.example" to UrlAction.BLOCK_AND_SEND, "tracker.example" to UrlAction.REPORT_AND_SEND))
        val checker = UrlBlockChecker(blocker, listener)
        val webView = WeakReference(WebView(app))
        val bad = "https://malware.example/x.js"

        assertTrue(checker.blockUrls(webView, setOf("https://cdn.example/a.js", bad)))
        assertEquals(listOf("block [$bad]", "blocked", "urls blocked [$bad]"), heard)
        assertEquals(AdStateResult.BLOCKED, checker.adResult.adStateResult)
        assertEquals(listOf(bad), checker.adResult.blockReasons)
        // A URL already checked is not resolved or reported again.
        assertFalse(checker.blockUrls(webView, setOf(bad)))

        heard.clear()
        // Each JSON entry has url and type; an autoplay type is announced through onAutoplay, and
        // a REPORT_AND_SEND host is reported, not blocked, with no onAdBlocked.
        checker.processUrls(webView, """[{"url":"https://tracker.example/p","type":"autoplay"}]""")
        assertEquals(listOf("autoplay https://tracker.example/p", "report [https://tracker.example/p]",
            "urls reported [https://tracker.example/p]"), heard)
        // A weaker verdict does not replace BLOCKED.
        assertEquals(AdStateResult.BLOCKED, checker.adResult.adStateResult)
    }

    /**
     * logReward logs the count with the ABNORMAL_AD -> prefix replaced; a later check, run here by
     * idling 1.6 s of looper time, flags the count of 2, logs the checkbox code with NO_RESULT,
     * and sets the count back to 0.
     */
    @Test
    fun rewardCallTrackerFlagsARewardGivenTwice() {
        // The count is shared; reset drops whatever earlier tests left in it.
        RewardCallTracker.reset()
        RewardCallTracker.getRewardCallCount().incrementAndGet()
        RewardCallTracker.getRewardCallCount().incrementAndGet()
        RewardCallTracker.logReward("ABNORMAL_AD -> rewarded video closed")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

        val logs = ShadowLog.getLogsForTag("RewardCallTracker").map { it.msg }
        assertEquals(listOf("REWARD -> RewardCallCount[2]  rewarded video closed",
            "Reward method invocation is incorrect [2] Should be invoked only once!",
            "${ConfigStatus.CHECKBOX.code}${BaseTracker.NO_RESULT}"), logs)
        assertEquals(0, RewardCallTracker.getRewardCallCount().get())
    }

    /**
     * The config's pattern pulls the cache id from the ad URL: in uuid=1f2e3d4c-5b6a&x=1 it
     * matches 1f2e3d4c-5b6a, equal to the bid's hb_cache_id, so a BannerAdInstance with that id
     * results. A well-formed id that no bid holds, or cleared bid data, gives null.
     */
    @Test
    fun prebidCacheHandlerMatchesTheAdToItsWinningBid() {
        val params = AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, Any(), AdFormat.BANNER, "prebid"), null)
        AdConfigRegistry.register(AdSdk.ADMOB, AdFormat.BANNER, object : ConfigProvider {
            override fun getRewardedConfig() = AdConfig2(listOf(RegexDetails("[0-9a-f]{8}-[0-9a-f]{4}")),
                genericDetails = RefGenericConfigAdNetworksDetails().apply { md = 3 })
        })
        class Bid(val targeting: ArrayMap<String, String>)
        PrebidDataHolder.setPrebidData(params, Bid(ArrayMap<String, String>().apply {
            put("hb_cache_id", "1f2e3d4c-5b6a")
            put("hb_uuid", "uuid-9")
        }))
        val handler = PrebidCacheHandler(params)

        val instance = handler.resolveBid(AdData("https://cache.example/cache?uuid=1f2e3d4c-5b6a&x=1"))
        assertTrue(instance is BannerAdInstance)
        assertEquals("1f2e3d4c-5b6a", instance!!.id)
        assertNull(handler.resolveBid(AdData("https://cache.example/cache?uuid=00000000-0000")))
        PrebidDataHolder.setPrebidData(params, null)
        assertNull(handler.resolveBid(AdData("https://cache.example/cache?uuid=1f2e3d4c-5b6a")))
    }

    @Test
    fun prebidCacheHandlerReadsACacheIdThatEndsTheNativeData() {
        // The id is the value after the URL-encoded hb_cache_id_appnexus= key, ending at an
        // encoded & or at the end of the data: abc in both cases.
        val handler = PrebidCacheHandler(AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, Any(), AdFormat.NATIVE, "prebid"), null))
        assertEquals("abc", handler.extractCacheIdFromUrl("hb_cache_id_appnexus%3Dabc"))
        assertEquals("abc", handler.extractCacheIdFromUrl("hb_cache_id_appnexus%3Dabc%26x%3D1"))
    }

    /**
     * The adapter listens for AD_BLOCKED and then clears and stops the player; after
     * releaseResources it no longer listens, so a new media item survives the same event.
     */
    @Test
    fun exoPlayerAdapterStopsTheWatchedPlayerWhenTheAdIsBlocked() {
        val player = ExoPlayer.Builder(app).build()
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:9/ad.mp4"))
        val bus = CoroutineEventBus(CoroutineScopeProvider.coroutineScope())
        val adapter = ExoPlayerAdapter2(bus, PlayerParams(player, AdFormat.INTERSTITIAL))

        bus.publish(EventKey.AD_BLOCKED, null)
        // Runs what the publish posted to the main looper before the player is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(0, player.mediaItemCount)
        assertEquals(Player.STATE_IDLE, player.playbackState)

        adapter.releaseResources()
        player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:9/ad.mp4"))
        bus.publish(EventKey.AD_BLOCKED, null)
        ShadowLooper.idleMainLooper()
        assertEquals(1, player.mediaItemCount)
        player.release()
    }
}
