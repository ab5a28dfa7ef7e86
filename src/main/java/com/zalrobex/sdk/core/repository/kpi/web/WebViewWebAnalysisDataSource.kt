/*
 * Measures how a web page loads by opening it in an off-screen WebView on the main thread and
 * reading the page's navigation timing back through a JavaScript bridge. doAnalysis builds and
 * sizes the view, then loadAnalyzedUrl starts the load and sets up three competing outcomes: the
 * script's timing report, a main-frame load error from LoadWebViewClient, or a timeout. A shared
 * loaded flag decides which outcome reports, and the result is wrapped in WebAnalysisData with the
 * screen size and settings. Timing JSON is parsed by a Gson instance using TimingDeserializer, and
 * WebTimingDeltaImpl turns its timestamps into phase durations.
 */
package com.zalrobex.sdk.core.repository.kpi.web

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.WebAnalysisError
import com.zalrobex.weplansdk.WebAnalysisFailure
import com.zalrobex.weplansdk.WebAnalysisResult
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebErrorCode
import com.zalrobex.weplansdk.WebTiming
import com.zalrobex.weplansdk.WebTimingDelta
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Each doAnalysis call makes its own WebView and loaded flag, so runs keep separate load state,
 * though they share the lazily built displayInfo and gson.
 */
@Keep
class WebViewWebAnalysisDataSource(private val context: Context) {

    /**
     * Returns at once. The callback later gets a result with timing, a result with an error, or
     * null when building or starting the WebView throws.
     */
    fun doAnalysis(url: String, settings: WebAnalysisSettings, callback: (WebAnalysisResult?) -> Unit) {
        // WebView must be created and driven on the main thread, so all setup is posted there
        // whatever thread the caller is on.
        Handler(Looper.getMainLooper()).post {
            try {
                val webView = init(WebView(context))
                // On success the timing is also turned into phase durations; on error the timing,
                // delta and snapshot are all left null.
                loadAnalyzedUrl(webView, url, settings, onSuccess = { timing ->
                    val analysis = WebAnalysisData(
                        url = url,
                        settings = settings,
                        displayInfo = displayInfo,
                        timing = timing,
                        timingDelta = timing.toDelta(),
                        error = null,
                        snapshot = webView.takeSnapshot()
                    )
                    callback(analysis)
                }, onError = { error ->
                    val analysis = WebAnalysisData(
                        url = url,
                        settings = settings,
                        displayInfo = displayInfo,
                        timing = null,
                        timingDelta = null,
                        error = error,
                        snapshot = null
                    )
                    callback(analysis)
                })
            } catch (e: Exception) {
                // Only exceptions thrown while building and starting the load land here; failures
                // during the load go through onError instead.
                callback(null)
            }
        }
    }

    /**
     * Read once, on first use by the measure call in init; later analyses reuse the same size.
     */
    private val displayInfo by lazy {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val size = Point()
        @Suppress("DEPRECATION")
        display.defaultDisplay.getSize(size)
        DisplayInfo(size.x, size.y)
    }

    /**
     * The view is never attached to a window, so it is measured and laid out by hand to the screen
     * size, which gives it nonzero bounds.
     */
    private fun init(webView: WebView): WebView {
        webView.apply {
            isDrawingCacheEnabled = true
            measure(displayInfo.width, displayInfo.height)
            layout(0,
                    0,
                    displayInfo.width,
                    displayInfo.height)
            with(settings) {
                // JavaScript must be on for the injected timing script to run; access from file
                // URLs stays off.
                javaScriptEnabled = true
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
            }
        }
        return webView
    }

    private fun loadAnalyzedUrl(webView: WebView, url: String, settings: WebAnalysisSettings, onSuccess: (WebTiming) -> Unit, onError: (WebAnalysisError) -> Unit) {
        Logger.Log.info("Loading URL: $url")
        // Clearing the cache, disk files included, makes the page and its resources be fetched
        // again instead of read from an earlier run.
        webView.clearCache(true)
        var loaded = false

        // Only the first call reports; later calls are ignored. The flag is also set when a load
        // error is reported and read by the timeout below, so whichever path sets it first stops
        // the others from reporting.
        val onTimingLoaded: (String) -> Unit = { json ->
            if (!loaded){
                // An empty report from the script counts as no statistics, with no parse attempt.
                if (json.isEmpty()) {
                    onError(WebAnalysisFailure.NoStats)
                } else {
                    // Parsing goes through the custom gson, so the result is a JsonWebTiming; a
                    // null parse result is also reported as NoStats.
                    gson.fromJson(json, WebTiming::class.java)?.run(onSuccess) ?: onError(WebAnalysisFailure.NoStats)
                }
            }
            loaded = true
        }

        // The bridge is registered under SCRIPT_NAME, the same name SCRIPT calls into, so the two
        // must stay equal.
        webView.addJavascriptInterface(WebAnalysisJavascriptReceiver(onTimingLoaded), SCRIPT_NAME)
        // Taken just before loadUrl, so the shown time logged in onPageStarted counts from the
        // start of the request.
        val nowMillis = WeplanDateUtils.nowMillis()
        // whenLoaded only sets the flag; the error lambda checks that same flag, so an error after
        // the timing report or the timeout is dropped.
        val loadTimeWatcher = LoadWebViewClient(nowMillis,
            settings,
                {
                    loaded = true
                },
                this,
                { error -> if (!loaded) onError(error) })

        webView.webViewClient = loadTimeWatcher
        webView.loadUrl(url)
        // The timeout counts from the start of the load and covers the loadWaitTimeMillis delay
        // before the script runs. For example, with maxWaitTimeMillis 10000 and loadWaitTimeMillis
        // 3000, the page must finish within about 7000 ms for the timing to arrive before Timeout.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!loaded) {
                loaded = true
                onError(WebAnalysisFailure.Timeout)
            }
        }, settings.maxWaitTimeMillis)
    }

    /**
     * Turns WebView load events into the run's outcome: errors go to onError, and a finished page
     * schedules the timing script through source.
     */
    private class LoadWebViewClient(
        private val startMillis: Long,
        private val settings: WebAnalysisSettings,
        private val whenLoaded: () -> Unit,
        private val source: WebViewWebAnalysisDataSource,
        private val onError: (WebAnalysisError) -> Unit
    ) : WebViewClient() {

        // Taken on first use, when the page starts showing
        private val nowMillis by lazy { WeplanDateUtils.nowMillis() }

        /**
         * Reports only below Marshmallow; from Marshmallow on, the request-based overload reports
         * instead, so each error is reported by one path.
         */
        @Suppress("OverridingDeprecatedMember")
        @SuppressLint("NewApi")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if(!OSVersionUtils.isGreaterOrEqualThanMarshmallow()){
                notifyError(errorCode, description)
            }
        }

        private fun notifyError(errorCode: Int, description: String?){
            // Marking the load done after reporting keeps later errors and the pending timeout
            // from sending a second result for the same run.
            onError(WebError(
                    code = WebErrorCode.fromCode(errorCode),
                    description = description))
            whenLoaded()
        }

        @SuppressLint("NewApi")
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // On Marshmallow and later, this is the only path that reports an error. A null error
            // or a sub-resource failure is ignored.
            if (OSVersionUtils.isGreaterOrEqualThanMarshmallow() && error != null && request?.isForMainFrame == true) {
                notifyError(error.errorCode, error.description.toString())
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // nowMillis holds the page-start time fixed in onPageStarted, so this logs the time
            // from page start to finish. Each call schedules the script again; once the flag is
            // set, later reports are ignored.
            val loadTime = WeplanDateUtils.nowMillis() - nowMillis
            Logger.Log.info("Web loaded in ${loadTime}ms")
            // Waiting loadWaitTimeMillis after the page finishes gives the load event time to end
            // before the timing is read. The script then reports the timing, which marks the run
            // loaded.
            Handler(Looper.getMainLooper()).postDelayed({
                source.loadScript(view, SCRIPT)
            }, settings.loadWaitTimeMillis)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Reading nowMillis here fixes it. For example, a start at 1000 and a first
            // onPageStarted at 1250 give 250 ms; later calls reuse that value.
            val showTime = nowMillis - startMillis
            Logger.Log.info("Web shown in ${showTime}ms")
        }
    }

    /**
     * Carries a load failure: the code comes from WebErrorCode.fromCode, and the description is
     * passed through as given.
     */
    class WebError(
        override val code: WebErrorCode,
        override val description: String?
    ) : WebAnalysisError

    /**
     * Loading a javascript: URL runs the wrapped script inside the page currently shown, so
     * window.performance belongs to that page.
     */
    private fun loadScript(webView: WebView, script: String){
        webView.loadUrl("javascript:(function() { $script })()")
    }

    // Snapshots are disabled
    private fun WebView.takeSnapshot(): Bitmap? = null

    /**
     * Returned to the caller. Width and height come from the captured display size, and the
     * getters return null for whichever of timing or error the run did not produce.
     */
    class WebAnalysisData(override val url: String,
                          private val displayInfo: DisplayInfo,
                          override val settings: WebAnalysisSettings,
                          private val timing: WebTiming? = null,
                          private val timingDelta: WebTimingDelta? = null,
                          private val error: WebAnalysisError? = null,
                          private val snapshot: Bitmap? = null) : WebAnalysisResult {

        override fun getError(): WebAnalysisError? = error

        override fun getHeight(): Int = displayInfo.height

        override fun getWidth(): Int = displayInfo.width

        override fun getSnapshot(): Bitmap? = snapshot

        override fun getTimingDelta(): WebTimingDelta? = timingDelta

        override fun getTiming(): WebTiming? = timing
    }

    class DisplayInfo(val width: Int, val height: Int)

    /**
     * All durations are computed once at construction by subtracting millisecond timestamps.
     * Fields missing from the JSON were read as 0, so a pair with both fields missing gives 0. For
     * example, domainLookupStart 1000 and domainLookupEnd 1030 give dns 30.
     */
    private class WebTimingDeltaImpl(private val timing: WebTiming) : WebTimingDelta {
        /**
         * Time taken for the redirect operation
         */
        private val redirectDuration: Long = timing.redirectEnd.millis - timing.redirectStart.millis
        /**
         * Gap from fetch start to DNS lookup start, exposed as appCache.
         */
        private val appCacheDuration: Long = timing.domainLookupStart.millis - timing.fetchStart.millis
        private val dnsDuration: Long = timing.domainLookupEnd.millis - timing.domainLookupStart.millis
        private val connectDuration: Long = timing.connectEnd.millis - timing.connectStart.millis
        /**
         * From request start to the first response byte, exposed as request.
         */
        private val serverDuration: Long = timing.responseStart.millis - timing.requestStart.millis
        private val responseDuration: Long = timing.responseEnd.millis - timing.responseStart.millis
        private val unloadDuration: Long = timing.unloadEventEnd.millis - timing.unloadEventStart.millis
        /**
         * Exposed as processing: from domLoading to the start of the load event.
         */
        private val loadStartDelay: Long = timing.loadEventStart.millis - timing.domLoading.millis
        private val domContentLoadedDuration = timing.domContentLoadedEventEnd.millis - timing.domContentLoadedEventStart.millis
        private val loadDuration = timing.loadEventEnd.millis - timing.loadEventStart.millis

        override val dns: Long get() = dnsDuration

        override val response: Long get() = responseDuration

        override val unload: Long get() = unloadDuration

        override val processing: Long get() = loadStartDelay

        override val load: Long get() = loadDuration

        override val appCache: Long get() = appCacheDuration

        override val request: Long get() = serverDuration

        override val redirect: Long get() = redirectDuration

        override val tcp: Long get() = connectDuration

        override val domContentLoaded: Long get() = domContentLoadedDuration
    }

    private fun WebTiming.toDelta(): WebTimingDelta = WebTimingDeltaImpl(this)

    /**
     * Registered as a type hierarchy adapter, so any WebTiming requested from gson, or any subtype
     * of it, is built here.
     */
    class TimingDeserializer : JsonDeserializer<WebTiming?> {

        // Each timestamp is read by name from the timing object, and a missing field becomes 0.
        class JsonWebTiming(json: JsonObject): WebTiming {
            override val connectStart = WeplanDate(json.get("connectStart")?.asLong ?: 0L)
            override val navigationStart = WeplanDate(json.get("navigationStart")?.asLong ?: 0L)
            override val loadEventEnd = WeplanDate(json.get("loadEventEnd")?.asLong ?: 0L)
            override val domLoading = WeplanDate(json.get("domLoading")?.asLong ?: 0L)
            override val secureConnectionStart = WeplanDate(json.get("secureConnectionStart")?.asLong ?: 0L)
            override val fetchStart = WeplanDate(json.get("fetchStart")?.asLong ?: 0L)
            override val domContentLoadedEventStart = WeplanDate(json.get("domContentLoadedEventStart")?.asLong ?: 0L)
            override val responseStart = WeplanDate(json.get("responseStart")?.asLong ?: 0L)
            override val responseEnd = WeplanDate(json.get("responseEnd")?.asLong ?: 0L)
            override val domInteractive = WeplanDate(json.get("domInteractive")?.asLong ?: 0L)
            override val domainLookupEnd = WeplanDate(json.get("domainLookupEnd")?.asLong ?: 0L)
            override val redirectStart = WeplanDate(json.get("redirectStart")?.asLong ?: 0L)
            override val requestStart = WeplanDate(json.get("requestStart")?.asLong ?: 0L)
            override val unloadEventEnd = WeplanDate(json.get("unloadEventEnd")?.asLong ?: 0L)
            override val unloadEventStart = WeplanDate(json.get("unloadEventStart")?.asLong ?: 0L)
            override val domComplete = WeplanDate(json.get("domComplete")?.asLong ?: 0L)
            override val domainLookupStart = WeplanDate(json.get("domainLookupStart")?.asLong ?: 0L)
            override val loadEventStart = WeplanDate(json.get("loadEventStart")?.asLong ?: 0L)
            override val domContentLoadedEventEnd = WeplanDate(json.get("domContentLoadedEventEnd")?.asLong ?: 0L)
            override val redirectEnd = WeplanDate(json.get("redirectEnd")?.asLong ?: 0L)
            override val connectEnd = WeplanDate(json.get("connectEnd")?.asLong ?: 0L)
        }

        // A null element yields null; otherwise the element is read as an object and wrapped.
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): WebTiming? {
            return json?.let {
                JsonWebTiming(it as JsonObject)
            }
        }
    }

    /**
     * Built on the first parse and reused by every later run of this source.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
                .registerTypeHierarchyAdapter(WebTiming::class.java, TimingDeserializer())
                .create()
    }

    companion object {
        /**
         * The name under which the bridge object is exposed to page scripts.
         */
        private const val SCRIPT_NAME = "WeplanAnalytics"
        /**
         * Serialises the page's navigation timing object to a JSON string and passes it to the
         * bridge's getRawTiming.
         */
        private const val SCRIPT = "$SCRIPT_NAME.getRawTiming(JSON.stringify(window.performance.timing.toJSON()));"
    }

}
