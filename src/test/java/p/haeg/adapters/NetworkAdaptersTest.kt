/*
 * Runs each network adapter against its network's ad object, a Robolectric activity or a real
 * HTTPS round trip, and checks what it reports. Every test builds the adapter's input (AdInfo,
 * AdSource, MediatorExtraData or AdNetworkParams), fills in what the engine would have found, then
 * calls load, show and release in engine order and asserts the results. CurrentActivity and
 * AdConfigRegistry are shared by the whole process, so tests set or register them before the
 * adapter runs and put CurrentActivity back to null at the end.
 */
package p.haeg.adapters

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.test.core.app.ApplicationProvider
import com.applovin.adview.AppLovinFullscreenActivity
import com.appharbr.sdk.adapter.VerificationStatus
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.my.target.nativeads.NativeAd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** Each adapter attached to its network's ad; the test does the verification engine's part. */
@RunWith(RobolectricTestRunner::class)
class NetworkAdaptersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The activity reaches ChartboostSdkAdapter from CurrentActivity, since onAdLoaded gets null.
     * resolveAdId gives the sdk adapter's id until the AdInfo holds one under CHARTBOOST: cb-42
     * before, imp-7 after. Release drops the activity reference so no activity outlives the ad.
     */
    @Test
    fun chartboostAdapterHandsTheActivityInFrontToTheSdkAdapter() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CurrentActivity.set(activity)
        val ad = Any()
        val info = AdInfo(AdSdk.ADMOB, ad, AdFormat.INTERSTITIAL, "unit-cb").apply { adSdkSource = AdSdk.CHARTBOOST }
        val sdkAdapter = ChartboostSdkAdapter("Home Screen", "cb-42")
        val adapter = ChartboostAdapter(ad, info, null, sdkAdapter)

        adapter.onAdLoaded(null)
        assertSame(activity, sdkAdapter.activityReference!!.get())
        assertEquals("Home Screen", adapter.getAdPlacement())
        assertEquals("cb-42", adapter.resolveAdId(ad))
        info.adIds[AdSdk.CHARTBOOST] = "imp-7"
        assertEquals("imp-7", adapter.resolveAdId(ad))

        adapter.releaseResources()
        assertNull(sdkAdapter.activityReference)
        // Left set, this activity would still be current in later tests.
        CurrentActivity.set(null)
    }

    /**
     * The placement comes from the source's placements under MESON, and release clears the
     * source's ad object.
     */
    @Test
    fun bannerAdapterReadsTheMesonBannerFromItsSource() {
        val banner = FrameLayout(app)
        val source = AdSource(AdSdk.ADMOB, banner, "unit-banner", "ref-1").apply { placements[AdSdk.MESON] = "banner_home" }
        val adapter = BannerAdapter(banner, source, ViewConfig())

        assertSame(banner, adapter.getViewGroup())
        assertEquals("banner_home", adapter.getPlacement(banner))
        assertEquals(AdFormat.BANNER, adapter.getAdCache().adFormat)
        adapter.releaseResources()
        assertNull(source.getAdObject())
    }

    /**
     * With an activity the provider attaches to it; with null, to the ad itself. Payload, source
     * id and type are the provider's own values, and onPause detaches it.
     */
    @Test
    fun rewardedAdapterAttachesTheChartboostProviderToTheAd() {
        val ad = Any()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val provider = AdProvider("prov-1", "rewarded_place", AdType.VIDEO, "<VAST version=\"4.0\"/>")
        val adapter = RewardedAdapter(ad, AdSource(AdSdk.ADMOB, ad, "unit-rw", null), AdMarkupType.REWARDED_AD_VAST, provider)

        adapter.onAdLoaded(activity)
        assertSame(activity, provider.attached!!.get())
        adapter.onAdLoaded(null)
        assertSame(ad, provider.attached!!.get())
        assertEquals("<VAST version=\"4.0\"/>", adapter.getAdPayload())
        assertEquals("prov-1", adapter.getSourceId())
        assertEquals(AdType.VIDEO, adapter.getAdType())
        adapter.onPause()
        assertNull(provider.attached)
    }

    /**
     * The adapter makes its own AdHelper, exposed through getAdData, and the test writes into it
     * what the engine would find. A placement on the source under FACEBOOK wins over the helper's,
     * and release clears the markup.
     */
    @Test
    fun facebookInterstitialAdapterReportsTheMarkupTheEngineFound() {
        val ad = Any()
        val source = AdSource(AdSdk.ADMOB, ad, "unit-fb", null)
        val adapter = FacebookInterstitialAdapter(ad, source)
        val helper = adapter.getAdData() as AdHelper
        helper.markup = """{"creative":"fb-1"}"""
        helper.placement = "fb_placement"

        adapter.onAdLoaded(ad)
        assertSame(ad, helper.attached!!.get())
        assertEquals("""{"creative":"fb-1"}""", adapter.getAdPayload())
        assertEquals("fb_placement", adapter.getPlacement(ad))
        source.placements[AdSdk.FACEBOOK] = "mediated_placement"
        assertEquals("mediated_placement", adapter.getPlacement(ad))
        adapter.releaseResources()
        assertNull(helper.markup)
    }

    /**
     * The null passed to onAdLoaded is not what reaches the extractor: it gets the banner the
     * wrapper was built on. After release the wrapper forwards no more loads, so seen holds the
     * banner and then the release, and the extra data's ad object is cleared.
     */
    @Test
    fun bigoAdWrapperPassesTheAdToItsExtractorUntilReleased() {
        val banner = FrameLayout(app)
        val seen = mutableListOf<Any?>()
        val extractor = object : AdExtractor<Any> {
            override fun getPlacementName() = "bigo_place"
            override fun requestLoad() {}
            override fun getAdInfo() = AdInfo(AdSdk.BIGO_ADS, banner, AdFormat.BANNER, "unit-bigo")
            override fun getNetworkName() = "Bigo"
            override fun getAdType() = AdType.DISPLAY
            override fun getAdSource() = "bigo_ads"
            override fun onAdLoaded(adReference: WeakReference<Any>) { seen += adReference.get() }
            override fun releaseResources() { seen += "released" }
        }
        // getNetworkAdUnit answers networkAdUnit, slot-9, not adUnitId.
        val extra = MediatorExtraData(AdSdk.ADMOB, banner, AdFormat.BANNER, "bigo_ads").apply {
            adUnitId = "unit-bigo"
            networkAdUnit = "slot-9"
        }
        val wrapper = BigoAdWrapper(banner, AdFormat.BANNER, extra, extractor)

        assertEquals("slot-9", wrapper.getNetworkAdUnit())
        assertSame(banner, wrapper.getAdContainer())
        wrapper.onAdLoaded(null)
        wrapper.releaseResources()
        wrapper.onAdLoaded(null)
        assertEquals(listOf<Any?>(banner, "released"), seen)
        assertNull(extra.adObject)
    }

    /**
     * The adapter's load callback sits between the SDK and the app's callback: each load, show and
     * dismiss event reaches both the app and the tracker, and the tracker records release after
     * dismissal. The show counter ends at exactly 1.
     */
    @Test
    fun adMobInterstitialAdapterTracksTheAdAndForwardsEveryEvent() {
        val heard = mutableListOf<String>()
        var loaded: InterstitialAd? = null
        val appCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                heard += "app loaded"
                loaded = ad
                // Set by the app after load, yet the adapter still hears show and dismiss and the
                // app still gets them.
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() { heard += "app shown" }
                    override fun onAdDismissedFullScreenContent() { heard += "app dismissed" }
                }
            }
        }
        val adapter = AdMobInterstitialAdapter(FullscreenAdWrapper.AdLoadData(appCallback, "unit-im", null))

        InterstitialAd.load(app, "unit-im", AdRequest.Builder().build(), adapter.adLoadCallback as InterstitialAdLoadCallback)
        // Runs what the load posted to the main looper, so the callbacks have fired before the
        // tracker is read.
        shadowOf(Looper.getMainLooper()).idle()
        val tracker = adapter.adTracker
        assertEquals(listOf("loaded"), tracker.events)
        assertEquals(AdSdk.ADMOB, tracker.params.adSdk)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        loaded!!.show(host)
        // show() only fires an intent from the host; building AdActivity from that intent, then
        // finishing and destroying it, plays the full show-and-dismiss cycle.
        val shown = Robolectric.buildActivity(AdActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        shown.get().finish()
        shown.pause().stop().destroy()

        assertEquals(listOf("app loaded", "app shown", "app dismissed"), heard)
        assertEquals(listOf("loaded", "shown", "released"), tracker.events)
        assertEquals(1, adapter.adVerifier.shownCount)
        // Dismissal leaves the ad with no full-screen callback, so it keeps neither the app's nor
        // the adapter's.
        assertNull(loaded!!.fullScreenContentCallback)
    }

    /**
     * The source name given to NativeAd comes back as both adSource and sdkValue, and the unit id
     * from MediationParams reaches adNetworkParams.
     */
    @Test
    fun myTargetNativeAdapterReportsTheNetworkOfAMediatedAd() {
        val adapter = MyTargetNativeAdapter(MediationParams(AdSdk.ADMOB, "unit-mt"))

        val result = adapter.onAdLoaded(NativeAd(7, app, "mytarget"))!!
        assertEquals("mytarget", result.adSource)
        assertEquals("mytarget", result.sdkValue)
        assertEquals("unit-mt", adapter.adNetworkParams!!.adUnitId)
    }

    /**
     * A real HTTPS round trip: server.requests shows that method, path, the X-Ad-Unit header and
     * the body all arrived, paired as POST /v1/report and unit-7|{"ad":"a-1"}, and the JSON answer
     * is parsed into Status.
     */
    @Test
    fun httpRequestTaskPostsToTheServerAndParsesItsAnswer() {
        LocalHttpsServer { 200 to """{"status":"ok","count":2}""" }.use { server ->
            val request = RequestData("${server.url}/v1/report", "https", "POST", mapOf("X-Ad-Unit" to "unit-7"),
                bodyText = """{"ad":"a-1"}""")

            val response = HttpRequestTask(request, Status::class.java).call()!!
            assertEquals(200, response.code)
            assertEquals("ok", response.parsedBody!!.status)
            assertEquals(2, response.parsedBody!!.count)
            assertEquals(listOf("POST /v1/report" to """unit-7|{"ad":"a-1"}"""), server.requests)
        }
    }

    /**
     * The APPLOVIN config names android.widget.VideoView under JSON, and the current activity
     * holds one. Showing then fires DISPLAYED, ACTIVITY_DISPLAYED and PLAYER_DATA_READY in that
     * order, reports the 11 from PlayerData once, and puts onAdDisplayed in the cache twice.
     */
    @Test
    fun interstitialAdapterFollowsTheAppLovinAdIntoItsActivity() {
        AdConfigRegistry.register(AdSdk.APPLOVIN, AdFormat.INTERSTITIAL,
            AdConfig(formatConfigs = mapOf(DataFormat.JSON to FormatConfig(listOf("android.widget.VideoView")))))
        val ad = Any()
        val events = mutableListOf<AdEventType>()
        val params = AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, ad, AdFormat.INTERSTITIAL, "applovin"), null).apply {
            mediatorExtraData.adUnitId = "unit-al"
            eventHandler = AdStateListener { event, _ -> events += event }
            requestConfig = RequestConfig(PlayerData(null, 11L))
        }
        val adapter = InterstitialAdapter(params)
        // Given straight to the holder; getAdJson then returns this JSON for the ad.
        adapter.getHolder().adData = AdPayload(JSONObject("""{"ad_id":"al-1"}"""))
        val activity = Robolectric.buildActivity(AppLovinFullscreenActivity::class.java).setup().get()
        activity.setContentView(VideoView(activity))
        CurrentActivity.set(activity)

        adapter.onAdLoaded(ad)
        assertEquals("al-1", adapter.getAdJson(ad)!!.getString("ad_id"))
        adapter.onAdShown(ad)
        assertEquals(listOf(AdEventType.ON_AD_DISPLAYED, AdEventType.ON_AD_ACTIVITY_DISPLAYED, AdEventType.ON_AD_PLAYER_DATA_READY), events)
        assertEquals(listOf(11L), adapter.reportedEvents)
        assertEquals(listOf("onAdDisplayed", "onAdDisplayed"), adapter.getAdCache().events.map { (it as TrackingEvent).eventName })
        CurrentActivity.set(null)
    }

    /**
     * ReflectionIdParams names the fields webView and video, the same names AdViewHolder and
     * VideoHolder declare. Loading reports WEB_VIEW_READY with the web view; display reports
     * DISPLAYED with the holder, then PLAYER_DATA_READY and DIALOG_DISPLAYED with the video;
     * verification ends as DO_NOT_WAIT.
     */
    @Test
    fun prebidRewardedVastAdapterFindsTheWebViewAndTheVideo() {
        AdConfigRegistry.register(AdSdk.ADMOB, AdFormat.REWARDED, object : ConfigProvider {
            override fun getRewardedConfig() = AdConfig2(webViewDetails = VastDetails(1), adDetails = VastDetails(1))
        })
        val events = mutableListOf<Pair<AdEventType, Any?>>()
        val params = AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, null, AdFormat.REWARDED, "prebid"), null).apply {
            eventHandler = AdStateListener { event, data -> events += event to data }
            inAppBidding = mapOf("hb_cache_id" to "c-1")
        }
        val adapter = PrebidRewardedVastAdapter(params, ReflectionIdParams(AdMarkupKey.PREBID_OBJECT, "webView", "video"))
        val webView = WebView(app)
        val video = InterstitialVideo(app)

        adapter.onAdLoaded(AdViewHolder(webView))
        adapter.onAdDisplayed(VideoHolder(video))
        // The VideoHolder passed to onAdDisplayed is not kept, so its event data is matched by
        // class.
        assertEquals(listOf(AdEventType.ON_AD_WEB_VIEW_READY to webView, AdEventType.ON_AD_DISPLAYED to VideoHolder::class.java,
            AdEventType.ON_AD_PLAYER_DATA_READY to video, AdEventType.ON_AD_DIALOG_DISPLAYED to video),
            events.map { (e, d) -> e to (if (d is VideoHolder) VideoHolder::class.java else d) })
        assertEquals(VerificationStatus.DO_NOT_WAIT, adapter.getVerificationStatus())
    }

    /**
     * Ad data is null, whatever ad is asked about, until a banner loads; after that getAdData
     * gives the extractor's JSON, and getAdContent hands back that very object.
     */
    @Test
    fun yandexBannerAdapterReadsTheAdDataOnceTheBannerIsLoaded() {
        val params = AdNetworkParams(MediatorExtraData(AdSdk.ADMOB, null, AdFormat.BANNER, "yandex"), null).apply {
            metaDataExtractor = AdMetaDataExtractor(JSONObject("""{"creative":"y-1"}"""))
        }
        val adapter = YandexBannerAdapter(params)

        assertNull(adapter.getAdData(Any()))
        adapter.onAdLoaded(FrameLayout(app))
        assertEquals("y-1", adapter.getAdData(Any())!!.getString("creative"))
        assertSame(params.metaDataExtractor!!.data, adapter.getAdContent(null, ""))
    }

    /**
     * Every parameter has a default, so Kotlin also generates a no-argument constructor for it.
     */
    class Status(val status: String = "", val count: Int = 0)
    class AdViewHolder(val webView: WebView)
    class VideoHolder(val video: InterstitialVideo)
}
