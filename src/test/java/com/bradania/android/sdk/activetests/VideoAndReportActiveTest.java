/*
 * Runs the SDK's video-page test and its connection-issue report end to end under Robolectric,
 * against a speed server and an SDK server that are started on this machine before each test and
 * stopped after it. The video test waits for the SDK to create a WebView, which the
 * RecordingWebView shadow captures. It then fetches the page itself, drives the WebView client's
 * page callbacks and hands the page's script bridge a timing string, then checks what reaches the
 * listener. The report tests call reportConnectionIssue with an issue code and read back the JSON
 * the SDK server received on /logCI, or stop that server first to see the report queued.
 */
package com.bradania.android.sdk.activetests;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.Model.ReportCompletionResult;
import com.bradania.android.sdk.Public.Model.YouTubeTestResult;
import com.bradania.android.sdk.Public.YouTubeTestListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import server.bradania.BradaniaServer;
import server.probe.SpeedTestServer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** startYoutubeTest on the locally served page, and reportConnectionIssue to the SDK's server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = RecordingWebView.class)
public class VideoAndReportActiveTest {
    private SpeedTestServer speedServer;
    private BradaniaServer sdkServer;

    @Before
    public void setUp() throws Exception {
        SpeedTestServer.trustOnThisMachine();
        speedServer = new SpeedTestServer(true);
        sdkServer = startSdkServer(speedServer);
        // Set before any SDK call; the URL check in the video test only passes if the SDK builds
        // its page address from this property.
        System.setProperty("bradania.video.url", speedServer.getVideoPageUrl());
    }

    @After
    public void tearDown() {
        speedServer.stop();
        sdkServer.stop();
    }

    @Test
    public void videoTestLoadsTheLocalPageAndReportsItsTiming() throws Exception {
        // The shadow keeps the last WebView in a static field, so it is cleared first; otherwise
        // the wait below could succeed at once on a WebView left by an earlier test.
        RecordingWebView.last = null;
        // One-element arrays let the anonymous listener write results, because a captured local
        // must be effectively final.
        final YouTubeTestResult[] result = {null};
        final String[] error = {null};
        BradaniaSDK.startYoutubeTest(app(), new YouTubeTestListener() {
            @Override public void onResult(YouTubeTestResult r) { result[0] = r; }
            @Override public void onError(String message) { error[0] = message; }
        });
        // await returns false if the condition is still unmet after 5000 ms, so this fails instead
        // of hanging when the SDK never creates a WebView.
        assertTrue(await(() -> RecordingWebView.last != null, 5000));
        WebView webView = RecordingWebView.last;
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL is passed as the assertion message so a failure shows what was actually loaded;
        // the SDK must append a "?v=" query to the configured page URL.
        assertTrue(url, url.startsWith(speedServer.getVideoPageUrl() + "?v="));

        // Robolectric has no web engine: the test loads the page as the engine would and hands the
        // WebView's client and script bridge what the page's load gives.
        long start = System.currentTimeMillis();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // Time from opening the connection to the status line, which stands in for time to first
        // byte; the same number must come back in the result below.
        long firstByte = System.currentTimeMillis() - start;
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        assertTrue(html.contains("<video"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onLoadResource(webView, url);
        client.onPageFinished(webView, url);
        // Once the page has finished, the SDK has loaded a javascript: URL into the WebView, which
        // is how it runs its script in the page.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        Object bridge = shadowOf(webView).getJavascriptInterface("SPEEDCHECKEROBJECT");
        // Reflection is used because the bridge object's class is only reached through the WebView
        // here; SetResult must be public and take one String.
        Method setResult = bridge.getClass().getMethod("SetResult", String.class);
        // With a 40 ms first byte and 120 ms in total, the string is "|TTFB=40|loadEventEnd=120",
        // which is the form the SDK parses.
        setResult.invoke(bridge, "|TTFB=" + firstByte + "|loadEventEnd=" + (System.currentTimeMillis() - start));

        // Either callback ends the wait, so an error is reported by the assertNull below rather
        // than surfacing as a timeout.
        assertTrue(await(() -> result[0] != null || error[0] != null, 30000));
        assertNull(error[0]);
        // The result must keep the TTFB entry exactly as sent and add a fullyLoaded entry that the
        // SDK derives itself.
        assertTrue(result[0].getResult().contains("|TTFB=" + firstByte));
        assertTrue(result[0].getResult().contains("|fullyLoaded="));
        // Proves the page was really served by the local speed server, not fetched from elsewhere.
        assertTrue(speedServer.requests.contains("GET " + SpeedTestServer.VIDEO_PAGE));
    }

    /**
     * Records the last progress and the completion of a report; the fields are volatile because
     * the callbacks may run on another thread than the one polling in await.
     */
    static class ReportRecorder implements IReportConnectionIssue {
        volatile ReportCompletionResult result;
        /**
         * -1 marks that no progress callback has arrived yet.
         */
        volatile int progress = -1;

        @Override public void onProgress(int p) { progress = p; }
        @Override public void onComplete(ReportCompletionResult r) { result = r; }
    }

    @Test
    public void issueReportIsSent() throws Exception {
        ReportRecorder r = new ReportRecorder();
        // Issue code 1 shows up in the sent JSON as "ISSUE_1".
        BradaniaSDK.reportConnectionIssue(app(), 1, "Carrier", "26201", r);
        assertTrue(await(() -> r.result != null, 30000));
        assertEquals(ReportCompletionResult.REPORT_SENT, r.result);
        // A sent report must have finished its progress at 100.
        assertEquals(100, r.progress);
        JSONObject report = new JSONObject(sdkServer.received("/logCI").get(0));
        assertEquals("ISSUE_1", report.getString("ConnectionIssue"));
        // Issue 1 carries no background speed test; issue 6 in the next test does.
        assertFalse(report.has("BgSpeedTestResult"));
    }

    @Test
    public void slowDataReportCarriesASpeedTest() throws Exception {
        ReportRecorder r = new ReportRecorder();
        BradaniaSDK.reportConnectionIssue(app(), 6, "Carrier", "26201", r);
        // The wait is twice as long as for issue 1 because a speed test runs before the report is
        // sent.
        assertTrue(await(() -> r.result != null, 60000));
        assertEquals(ReportCompletionResult.REPORT_SENT, r.result);
        JSONObject report = new JSONObject(sdkServer.received("/logCI").get(0));
        // The speed test must have run to a result, not an error string.
        assertFalse(report.getString("BgSpeedTestResult").startsWith("ERROR"));
        // Both download and upload must have moved bytes through the local speed server.
        assertTrue(speedServer.downloadedBytes.get() > 0 && speedServer.uploadedBytes.get() > 0);
    }

    @Test
    public void unreachableServerQueuesTheReport() throws Exception {
        // With nothing listening, the send fails and the SDK must keep the report for later.
        sdkServer.stop();
        ReportRecorder r = new ReportRecorder();
        BradaniaSDK.reportConnectionIssue(app(), 1, "Carrier", "26201", r);
        assertTrue(await(() -> r.result != null, 30000));
        assertEquals(ReportCompletionResult.REPORT_QUEUED, r.result);
    }
}
