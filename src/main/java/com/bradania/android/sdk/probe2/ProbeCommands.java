/*
 * Implements the probe commands that ProbeCommandsManager dispatches, and reads Wi-Fi facts for
 * their logs. PING measures TCP connect latency through LatencyMeasurer. SPEEDTEST and PAGELOAD
 * start an asynchronous probe (ProbeHolder or ProbeWebView) and block the calling thread on a
 * CountDownLatch. The wait ends when a terminal callback fills a one-element result array, or at a
 * timeout. Command parameters come in the "TYPE|key=value|..." form read by
 * ProbeCommandsManager.params.
 */
package com.bradania.android.sdk.probe2;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;

import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.job.WifiUtils;
import com.bradania.android.sdk.network.LatencyMeasurer;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.transfer.ProbeHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The probe commands and the device facts their logs carry. */
public final class ProbeCommands {
    /** Cache status of the download requests of the last speed test ("HIT;MISS;..."). */
    public static String lastResult = "";

    /**
     * Process-wide static slot with unsynchronized set and get; whichever caller sets it last
     * wins.
     */
    private static PhoneStateListener phoneStateListener;

    private ProbeCommands() {
    }

    public static void setPhoneStateListener(PhoneStateListener listener) {
        phoneStateListener = listener;
    }

    public static PhoneStateListener getPhoneStateListener() {
        return phoneStateListener;
    }

    /** BSSID of the connected Wi-Fi ("" when none). */
    public static String getDeviceInfo(Context context) {
        WifiInfo info = NetworkUtils.getWifiInfo(context);
        return info != null ? WifiUtils.normalize(info.getBSSID()) : "";
    }

    /** Link speed (Mbps) of the connected Wi-Fi, or null. */
    public static Integer getWifiLinkSpeed(Context context) {
        WifiInfo info = NetworkUtils.getWifiInfo(context);
        // A link speed of 0 or below, as reported when unknown, gives null.
        return info != null && info.getLinkSpeed() > 0 ? info.getLinkSpeed() : null;
    }

    /** Wi-Fi standard (WifiInfo.getWifiStandard, API 30+) of the connection, or null. */
    public static Integer getWifiStandard(Context context) {
        WifiInfo info = NetworkUtils.getWifiInfo(context);
        // The version check guards the API 30 call, so older devices always get null.
        return info != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? info.getWifiStandard() : null;
    }

    /**
     * Latency to host (TCP connect times, see LatencyMeasurer): count samples, within the deadline
     * (ms). The other parameters of the ping form (timeout, max latency, ttl, size, flags) do not
     * apply to it.
     */
    public static PingResult pingWithAddress(String host, InetAddress address, int count, int timeoutMs, int deadlineMs,
                                             double maxLatency, int ttl, int size, boolean numeric, boolean flood) {
        // Only count is used, with maxMisses equal to count and no outlier filter. A given address
        // is passed as its literal text, so no new name lookup is needed.
        return LatencyMeasurer.measure(address != null ? address.getHostAddress() : host, count);
    }

    /** PING|host=...|count=...: "min/avg/max|received/sent". */
    static String pingCommand(Map<String, String> p) {
        String host = p.get("host");
        // Count defaults to 5. A non-numeric count or a missing host throws, and runCommand turns
        // that into an ERROR result.
        int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 5;
        PingResult r = LatencyMeasurer.measure(host, count);
        // Gives e.g. "host=h|min=12.0|avg=15.5|max=20.0|received=5|sent=5", which runCommand
        // prefixes with "PING|".
        return "host=" + host + "|min=" + r.min + "|avg=" + r.avg + "|max=" + r.max + "|received=" + r.packetsReceived + "|sent=" + r.packetsTransmitted;
    }

    /**
     * Runs a speed test with the options "upTime=ms|downTime=ms" and waits for it (at most two
     * minutes); gives the result, or "ERROR|..." when it failed.
     */
    public static String build(Context context, String options, SpeedTestListener listener) {
        SpeedTestOptions testOptions = new SpeedTestOptions();
        // params skips the first segment as the command type, so a dummy "X" is prepended:
        // "upTime=5000" and "|upTime=5000" both become "X|upTime=5000".
        Map<String, String> p = ProbeCommandsManager.params("X" + (options.startsWith("|") ? "" : "|") + options);
        if (p.containsKey("upTime")) testOptions.setUploadTimeMs(Integer.parseInt(p.get("upTime")));
        if (p.containsKey("downTime")) testOptions.setDownloadTimeMs(Integer.parseInt(p.get("downTime")));

        // Counted down by whichever terminal callback comes first. countDown happens before await
        // returns, so the writes to result and error made on the test's thread are visible here.
        final CountDownLatch done = new CountDownLatch(1);
        final SpeedTestResult[] result = {null};
        final String[] error = {null};
        ProbeHolder holder = new ProbeHolder();
        holder.setTestOptions(testOptions);
        holder.setListener(new ForwardingListener(listener) {
            @Override
            public void onTestFinished(SpeedTestResult r) {
                // The caller's listener hears each terminal callback before the latch is released.
                super.onTestFinished(r);
                result[0] = r;
                done.countDown();
            }

            @Override
            public void onTestFatalError(String message) {
                super.onTestFatalError(message);
                error[0] = message;
                done.countDown();
            }

            @Override
            public void onTestInterrupted(String message) {
                super.onTestInterrupted(message);
                error[0] = message;
                done.countDown();
            }

            @Override
            public void onFetchServerFailed(int errorCode) {
                super.onFetchServerFailed(errorCode);
                // A failed server lookup is terminal here, and its code is kept in the message.
                error[0] = "no server (" + errorCode + ")";
                done.countDown();
            }
        });
        holder.start(context);
        try {
            // Blocks up to two minutes. On timeout the probe is stopped, and a late callback only
            // counts down the abandoned latch.
            if (!done.await(2, TimeUnit.MINUTES)) {
                holder.stop();
                return "ERROR|timeout";
            }
        } catch (InterruptedException e) {
            holder.stop();
            return "ERROR|interrupted";
        }
        // A finished result wins; otherwise the stored message is returned, e.g. "ERROR|no server
        // (3)".
        return result[0] != null ? result[0].toString() : "ERROR|" + error[0];
    }

    /**
     * Loads the page of a PAGELOAD command ("PAGELOAD...|url=...|getDomains=1|afterFrameLoadTimeout=ms")
     * in a ProbeWebView and gives its timing result, or "ERROR|..." on failure or after a minute.
     */
    public static String getPageLoadResponse(Context context, String command) {
        Map<String, String> p = ProbeCommandsManager.params(command);
        Intent intent = new Intent();
        intent.putExtra("url", p.get("url"));
        // Only the exact value "1" turns a flag on; absent or other values give false.
        intent.putExtra("getDomains", "1".equals(p.get("getDomains")));
        intent.putExtra("getURLs", "1".equals(p.get("getURLs")));
        if (p.containsKey("afterFrameLoadTimeout")) {
            // parseInt throws on a non-numeric value, which ends the command with an ERROR result
            // from runCommand.
            intent.putExtra("afterFrameLoadTimeout", Integer.parseInt(p.get("afterFrameLoadTimeout")));
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Bundle[] result = {null};
        // The callback's Bundle holds the timing text under "result"; when that is null, "errors"
        // supplies the message.
        new ProbeWebView(resultData -> {
            result[0] = resultData;
            done.countDown();
        }).startProbe(context, intent);
        try {
            if (!done.await(60, TimeUnit.SECONDS)) {
                return "ERROR|timeout";
            }
        } catch (InterruptedException e) {
            return "ERROR|interrupted";
        }
        String r = result[0].getString("result");
        return r != null ? r : "ERROR|" + result[0].getString("errors");
    }

    /** Body of url as text, at most maxBytes. */
    public static String readLimited(String url, long maxBytes) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Each read asks only for what is left under maxBytes, so the body is cut exactly
            // there. With maxBytes 10000, reads take 4096, 4096 and then at most 1808 bytes. The
            // loop also ends at end of stream, and a maxBytes of 0 or less gives "".
            while (out.size() < maxBytes && (n = in.read(buf, 0, (int) Math.min(buf.length, maxBytes - out.size()))) > 0) {
                out.write(buf, 0, n);
            }
            // A multi-byte character cut at the limit decodes as a replacement character.
            return out.toString("UTF-8");
        }
    }

    /** Passes every callback on to an optional listener. */
    static class ForwardingListener implements SpeedTestListener {
        private final SpeedTestListener l;

        ForwardingListener(SpeedTestListener l) {
            this.l = l;
        }

        @Override public void onTestStarted() { if (l != null) l.onTestStarted(); }
        @Override public void onFindingBestServerStarted() { if (l != null) l.onFindingBestServerStarted(); }
        @Override public void onFetchServerFailed(int errorCode) { if (l != null) l.onFetchServerFailed(errorCode); }
        @Override public void onPingStarted() { if (l != null) l.onPingStarted(); }
        @Override public void onPingFinished(int ping, int jitter) { if (l != null) l.onPingFinished(ping, jitter); }
        @Override public void onDownloadTestStarted() { if (l != null) l.onDownloadTestStarted(); }
        @Override public void onDownloadTestProgress(int progress, double speed, double mb) { if (l != null) l.onDownloadTestProgress(progress, speed, mb); }
        @Override public void onDownloadTestFinished(double speed) { if (l != null) l.onDownloadTestFinished(speed); }
        @Override public void onUploadTestStarted() { if (l != null) l.onUploadTestStarted(); }
        @Override public void onUploadTestProgress(int progress, double speed, double mb) { if (l != null) l.onUploadTestProgress(progress, speed, mb); }
        @Override public void onUploadTestFinished(double speed) { if (l != null) l.onUploadTestFinished(speed); }
        @Override public void onTestFinished(SpeedTestResult result) { if (l != null) l.onTestFinished(result); }
        @Override public void onTestInterrupted(String message) { if (l != null) l.onTestInterrupted(message); }
        @Override public void onTestFatalError(String message) { if (l != null) l.onTestFatalError(message); }
        @Override public void onTestWarning(String message) { if (l != null) l.onTestWarning(message); }
    }
}
