/*
 * Measures how a web page loads in an offscreen WebView and reports the timings. startProbe reads
 * the settings from an Intent, then builds and loads the WebView on the main thread. The nested
 * client records every loaded resource, host and error, and when the page finishes it injects a
 * script that collects Navigation Timing values and passes them back through JsBridge.SetResult.
 * SetResult adds the total load time, errors, resolved domains and URLs, then hands a Bundle to
 * the ResultCallback. Separately, startTrafficMonitor samples the app's byte counters until
 * stopTrafficMonitor is called, and getTopSpeedAverage turns those samples into a rate.
 */
package com.bradania.android.sdk.probe2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.bradania.android.sdk.Public.EDebug;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ProbeWebView {

    private WebView webView;
    private ResultCallback callback;
    private Context context;
    /**
     * Starts as the probed URL, then grows by "<URL>" plus every started or visited URL, so it
     * holds the whole navigation history.
     */
    private String url = null;
    private Intent intent;
    private String userAgent = "";
    /**
     * Static, so one flag serves every instance: stopTrafficMonitor on any instance ends every
     * running monitor loop.
     */
    private static boolean running;
    private HashSet<String> domains = new HashSet<>();
    private List<String> urls = new ArrayList<>();
    private List<String> errors = new ArrayList<>();
    /**
     * Parallel lists: entry i holds the bytes moved and the milliseconds elapsed during the same
     * sampling interval.
     */
    private List<Long> transferBytes = new ArrayList<>();
    private List<Long> transferTimes = new ArrayList<>();
    private long startTime = 0;
    private boolean browserErrors = false;
    private boolean getDomains = false;
    private boolean getURLs = false;
    private int afterFrameLoadTimeout;
    /**
     * Stamped by every client callback with the time of the latest WebView activity.
     */
    private long lastActivityTime = 0;

    public ProbeWebView(ResultCallback callback)
    {
        this.callback = callback;
    }

    public interface ResultCallback {
        void onResult(Bundle resultData);
    }

    /**
     * Reads the probe settings from Intent extras, falling back to the defaults shown, and clears
     * the previous run's collections. The WebView setup is then posted to the main looper, because
     * a WebView must be created and used on the UI thread. The traffic lists are cleared by
     * startTrafficMonitor, not here.
     */
    public void startProbe(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        url = this.intent.getStringExtra("url");
        final String userAgent = this.intent.getStringExtra("userAgent");
        final boolean cache = this.intent.getBooleanExtra("cache", false);
        final boolean ignoreCertificateErrors = this.intent.getBooleanExtra("ignoreCertificateErrors", true);
        browserErrors = this.intent.getBooleanExtra("browserErrors", true);
        getDomains = this.intent.getBooleanExtra("getDomains", false);
        getURLs = this.intent.getBooleanExtra("getURLs", false);
        final int width = this.intent.getIntExtra("width", 720);
        final int height = this.intent.getIntExtra("height", 1280);
        afterFrameLoadTimeout = this.intent.getIntExtra("afterFrameLoadTimeout", 0);

        domains.clear();
        urls.clear();
        errors.clear();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // From Android P each process using WebView needs its own data directory, so the
                // suffix is this process's name, or "sp_" if the process is not found.
                // setDataDirectorySuffix throws once WebView is already initialised in the
                // process, and the catch absorbs that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String directorySuffix = "sp_";
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List runningAppProcesses = manager.getRunningAppProcesses();
                    Iterator it = runningAppProcesses.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) it.next();
                        if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                            directorySuffix = runningAppProcessInfo.processName;
                        }
                    }
                    EDebug.l("! ProbeWebView::directorySuffix -> " + directorySuffix);
                    try {
                        WebView.setDataDirectorySuffix(directorySuffix);
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                }
                webView = new WebView(context);
                webView.clearCache(cache);
                webView.setDrawingCacheEnabled(true);
                // Measuring and laying out by hand gives the view a size without attaching it to a
                // window.
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.getSettings().setJavaScriptEnabled(true);
                // Exposes JsBridge to page scripts as window.SPEEDCHECKEROBJECT, the name the
                // injected timing script calls.
                webView.addJavascriptInterface(new JsBridge(), "SPEEDCHECKEROBJECT");
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                // the reported user agent is always the WebView's default one
                ProbeWebView.this.userAgent = webView.getSettings().getUserAgentString();
                if (userAgent != null) {
                    webView.getSettings().setUserAgentString(userAgent);
                }
                webView.setWebViewClient(new ProbeWebViewClient(ignoreCertificateErrors));
                // The fullyLoaded value in SetResult is measured from this moment, just before the
                // load begins.
                startTime = System.currentTimeMillis();
                webView.loadUrl(url);
            }
        });
    }

    /**
     * A background thread reads the app UID's received plus sent byte counters, sleeps interval
     * milliseconds and reads them again, then appends the byte difference and the measured elapsed
     * time. This counts all of the app's traffic, not only the WebView's. The flag is checked only
     * between samples, so after stopTrafficMonitor the current sample still completes.
     */
    public void startTrafficMonitor(final int interval) {
        transferBytes.clear();
        transferTimes.clear();
        running = true;

        Thread wt = new Thread(new Runnable() {
            public void run() {
                EDebug.l("WebView SpeedTest thread started!");
                try {
                    int uid = android.os.Process.myUid();
                    while(running) {
                        long last = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        long lastTimestamp = System.currentTimeMillis();
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long bytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        // The elapsed time is measured rather than taken as interval, because the
                        // sleep can overrun.
                        transferTimes.add(System.currentTimeMillis() - lastTimestamp);
                        transferBytes.add(bytes - last);
                    }
                } catch (Throwable th) {
                    EDebug.l(th);
                }
                EDebug.l("WebView SpeedTest thread finished! Array size -> "+transferBytes.size());
            }
        });
        wt.start();
    }

    public void stopTrafficMonitor() {
        running = false;
    }

    /**
     * Converts each sample to Mbit/s as bytes × 8 / ms / 1000, skipping samples with zero bytes or
     * zero time. It then sorts the rates highest first and averages the first top of them. For
     * example, 250000 bytes in 1000 ms gives 2 Mbit/s, and samples 4, 2 and 1 with top = 2 average
     * to 3.
     */
    public Float getTopSpeedAverage(int top)
    {
        try {
            List<Float> mbpsList = new ArrayList<>();
            for (int i = 0; i < transferBytes.size(); i++) {
                Long bytes = transferBytes.get(i);
                Long times = transferTimes.get(i);
                if (bytes != 0 && times != 0)
                    mbpsList.add(bytes*8F/times/1000F);
            }
            Collections.sort(mbpsList, Collections.reverseOrder());

            float speedAvg = 0;
            int speedCnt = 0;
            for (int i = 0; i < mbpsList.size() && i < top; i++) {
                speedAvg += mbpsList.get(i);
                speedCnt++;
                EDebug.l(""+speedCnt + " - " + mbpsList.get(i));
            }
            // With no usable samples this is 0/0, which for floats gives NaN rather than an
            // exception. The speedCnt check below then returns null, as it also does for an
            // average of exactly zero.
            speedAvg /= speedCnt;
            EDebug.l("SpeedAvg:"+speedAvg);

            if (speedAvg == 0 || speedCnt == 0)
                return null;
            return speedAvg;

        } catch (Exception e) {
            EDebug.l(e);
        }

        return null;
    }

    public final class JsBridge {

        /**
         * Resolves each host with a blocking DNS lookup and joins the results as "host:ip1,ip2"
         * entries separated by "#". A host that fails to resolve is added as "#" plus its name,
         * with no addresses.
         */
        public String resolveDomains(HashSet<String> d) {
            String result = "";
            try {
                for (String domain : d) {
                    try {
                        InetAddress[] addr = InetAddress.getAllByName(domain);
                        String ips = "";
                        for (int i = 0; i < addr.length; i++) {
                            ips += addr[i].getHostAddress();
                            if (i < addr.length - 1)
                                ips += ",";
                        }
                        if (!result.isEmpty())
                            result += "#";
                        result += domain + ":" + ips;
                    } catch (Exception e) {
                        result += "#" + domain;
                    }
                }
            } catch (Exception e) {
                EDebug.l(e, "GetDomainsIPs");
            }
            return result;
        }

        /**
         * Called by the injected timing script with its "|key=value" string. It appends
         * "|fullyLoaded=" with the milliseconds since startTime, then builds the optional sections
         * the Intent flags enable: errors joined by "^", resolved domains, and URLs joined by "§".
         * It runs on the WebView's JavaScript bridge thread, so the DNS lookups in resolveDomains
         * block that thread rather than the UI.
         */
        @JavascriptInterface
        public void SetResult(String r) {
            EDebug.l("SetResult:begin: %s", r);
            r += "|fullyLoaded=" + (System.currentTimeMillis() - startTime);
            String errors = "";
            if (browserErrors && ProbeWebView.this.errors.size() > 0) {
                errors = "|errors=" + TextUtils.join("^", ProbeWebView.this.errors);
            }
            String domains = "";
            if (getDomains) {
                domains = "|domains="+resolveDomains(ProbeWebView.this.domains);
            }
            String urls = "";
            if (getURLs) {
                urls = "|urls="+TextUtils.join("§", ProbeWebView.this.urls);
            }
            EDebug.l("SetResult:end: %s", r);
            sendResult(r, errors, domains, urls);
        }

        /**
         * Packs the four sections and the default user agent into a Bundle under result,
         * userAgent, errors, domains and urls. The callback is invoked on the calling thread, and
         * without a callback the result is dropped.
         */
        public void sendResult(String r, String e, String d, String u){
            Bundle bundle = new Bundle();
            try {
                bundle.putString("result", r);
                bundle.putString("userAgent", userAgent);
                bundle.putString("errors", e);
                bundle.putString("domains", d);
                bundle.putString("urls", u);
            } catch (Exception e2) {
                EDebug.l(e2, "sendBroadcast");
            }
            if (ProbeWebView.this.callback != null) {
                ProbeWebView.this.callback.onResult(bundle);
            }
        }
    }

    /**
     * Records activity times, resources, hosts, errors and navigation history for the probe, and
     * triggers the timing script when the page finishes.
     */
    public final class ProbeWebViewClient extends WebViewClient {

        private boolean ignoreCertificateErrors = false;

        public ProbeWebViewClient(boolean ignoreCertificateErrors) {
            this.ignoreCertificateErrors = ignoreCertificateErrors;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onLoadResource(view, url);
            EDebug.l("ProbeWebView::onLoadResource:"+url);
            // Every resource URL is kept in order, duplicates included, while hosts go into a set
            // so each appears once.
            urls.add(url);
            Uri _uri = Uri.parse(url);
            domains.add(_uri.getHost());
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            lastActivityTime = System.currentTimeMillis();
            EDebug.l("ProbeWebView::doUpdateVisitedHistory:"+url);
            ProbeWebView.this.url += "<URL>" + url;
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            lastActivityTime = System.currentTimeMillis();
            return super.shouldInterceptRequest(view, request);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, request, error);
            // Stored as "url#description". The older overload below records nothing in the error
            // list.
            errors.add(request.getUrl().toString() + "#" + error.getDescription());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            lastActivityTime = System.currentTimeMillis();
            super.onReceivedHttpError(view, request, errorResponse);
            // Stored as "url#status code".
            errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageStarted(view, url, favicon);
            ProbeWebView.this.url += "<URL>" + url;
            EDebug.l("ProbeWebView::onPageStarted:"+url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            lastActivityTime = System.currentTimeMillis();
            super.onPageFinished(view, url);
            EDebug.l("ProbeWebView::onPageFinished:"+url);

            // the url field also collects every started and visited URL
            if (ProbeWebView.this.url.contains(url)){
                // onPageFinished can fire for several navigations, so the script, and with it
                // SetResult and the callback, may run more than once per probe.
                executeScript(view);
            }
        }

        /**
         * Builds a self-invoking script that reads window.performance.timing and appends one
         * "|name=ms" pair per metric whose timestamps are non-zero. Navigation Timing leaves
         * events that have not happened yet at 0.
         */
        private void executeScript(WebView view){

            String script = "";
            script += "(function() {";
            // Without the Performance API the script returns early with an error string and never
            // calls SetResult, so no result is delivered for that load.
            script += "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) return '|ERROR:Performance API is not supported';";
            script += "var result = '';";
            script += "var timing = window.performance.timing;";

            // The Level 2 navigation entry, when available, is added as JSON wrapped in
            // [PNT_START] and [PNT_END] markers; any failure in that step is ignored.
            script += "try{ var PNT = performance.getEntriesByType('navigation')[0].toJSON(); result += '|PNT=[PNT_START]' + JSON.stringify(PNT) + '[PNT_END]'; }catch{}";
            script += "if ((timing.domainLookupStart != 0) && (timing.domainLookupEnd != 0)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);";
            script += "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);";
            script += "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);";
            // TTFB and the later event times are measured from navigationStart: navigationStart
            // 1000 and responseStart 1180 give "|TTFB=180". dnsLookup, initialConnection,
            // sslNegotiation and contentDownload are each the gap between their own start and end
            // marks.
            script += "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);";
            script += "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);";

            script += "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);";
            script += "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);";

            script += "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);";
            script += "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);";

            script += "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);";

            // A result is reported only once DOMContentLoaded or the load event has finished.
            script += "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);";

            script += "return result;";
            // void(0) makes the javascript: URL evaluate to undefined, so loading it does not
            // replace the page with the returned string.
            script += "})();void(0);";
            view.loadUrl("javascript:" + script);
        }

    }

    /**
     * Posted to the main thread like all other WebView work. Once it has run,
     * executeScript(String) sees a null WebView and does nothing.
     */
    public void destroy() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView = null;
            }
        });
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Static accessors for instance state. The collection getters return the live lists and set
     * rather than copies, and each setter returns the value it stored.
     */
    public static String getUrl(ProbeWebView instance) {
        return instance.url;
    }

    public static boolean isBrowserErrors(ProbeWebView instance) {
        return instance.browserErrors;
    }

    public static boolean isGetDomains(ProbeWebView instance) {
        return instance.getDomains;
    }

    public static boolean isGetURLs(ProbeWebView instance) {
        return instance.getURLs;
    }

    public static String getUserAgent(ProbeWebView instance) {
        return instance.userAgent;
    }

    public static ProbeWebView.ResultCallback getCallback(ProbeWebView instance) {
        return instance.callback;
    }

    public static long setLastActivityTime(ProbeWebView instance, long lastActivityTime) {
        instance.lastActivityTime = lastActivityTime;
        return lastActivityTime;
    }

    public static HashSet getDomains(ProbeWebView instance) {
        return instance.domains;
    }

    public static List getUrls(ProbeWebView instance) {
        return instance.urls;
    }

    public static List getErrors(ProbeWebView instance) {
        return instance.errors;
    }

    public static long getStartTime(ProbeWebView instance) {
        return instance.startTime;
    }

    public static List getTransferBytes(ProbeWebView instance) {
        return instance.transferBytes;
    }

    public static List getTransferTimes(ProbeWebView instance) {
        return instance.transferTimes;
    }

    /**
     * Appends the string form of obj to the navigation history.
     */
    public static String appendUrlHistory(ProbeWebView instance, Object obj) {
        return instance.url = instance.url + obj;
    }

    public static String setUserAgent(ProbeWebView instance, String userAgent) {
        return instance.userAgent = userAgent;
    }

    public static long setStartTime(ProbeWebView instance, long startTime) {
        return instance.startTime = startTime;
    }


    public static WebView getWebView(ProbeWebView instance) {
        return instance.webView;
    }

    public static WebView setWebView(ProbeWebView instance, WebView webView) {
        return instance.webView = webView;
    }

    /**
     * Runs caller-supplied JavaScript in the current page on the main thread, and any value it
     * returns is discarded. The call is ignored when the script is empty or when no WebView exists
     * yet or any longer.
     */
    public void executeScript(final String script) {
        if (script == null || script.isEmpty() || webView == null) {
            EDebug.l("@ ProbeWebView::executeScript: script == null || script.isEmpty() || webView == null");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + script);
                EDebug.l("ProbeWebView:: executeScript %s", script);
            }
        });
    }

}
