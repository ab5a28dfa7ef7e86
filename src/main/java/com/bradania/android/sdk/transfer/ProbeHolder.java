/*
 * Runs one full network speed test on a worker thread and reports each stage to a
 * SpeedTestListener on the main thread. start() resets the measurements and launches run(). run()
 * fetches and picks a server, measures ping and jitter, then runs a multi-threaded download stage
 * and an upload stage while side threads sample Wi-Fi link speed and RSSI, gateway ping times,
 * cell dominance and telephony state. Router byte counters read over UPnP around each stage are
 * compared with the app's own traffic to estimate cross traffic. The result goes into a
 * SpeedTestResult, and a separate thread builds a JSON log that is posted to the logs endpoint or
 * stored in the database when posting fails. Each stage change travels through sendMessage() as an
 * integer code that dispatchEvent() maps to a listener callback.
 */
package com.bradania.android.sdk.transfer;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.api.ApiClient;
import com.bradania.android.sdk.job.AutoPosition;
import com.bradania.android.sdk.job.GdprConsent;
import com.bradania.android.sdk.job.UpnpTrafficPoller;
import com.bradania.android.sdk.location.LocationResultListener;
import com.bradania.android.sdk.data.LogCEvent;
import com.bradania.android.sdk.cellinfo.SignalStrengthSummary;
import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.measurement.modules.PoorDominanceModule;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.LatencyMeasurer;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe2.ProbeCommands;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.core.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The instance is the Runnable of its own testThread and holds the state of one run. Its fields
 * are written by the test thread, the polling threads and the telephony callbacks, and are read
 * when the result is built.
 */
public class ProbeHolder implements Runnable {

    /**
     * Receives callbacks from dispatchEvent() on the main thread; while it is null, messages are
     * still posted but nothing is called.
     */
    private SpeedTestListener listener;
    /**
     * Created in start() on the main looper; sendMessage() posts nothing while this is null, so no
     * stage can be reported before start().
     */
    private Handler handler;
    /**
     * setTestOptions() passes the caller's options to copy() on this instance instead of replacing
     * the field. The stages read durations, thread counts and sliding-window settings from it.
     */
    private SpeedTestOptions testOptions = new SpeedTestOptions();
    /**
     * Target server. When it is null at run time, the fetched list is handed to
     * ServerSelector.selectServer() to choose one.
     */
    private Server server;
    /**
     * Non-null while a run is active. start() returns early in that case, and run() sets it back
     * to null in its finally block.
     */
    private Thread testThread = null;

    /**
     * Last stage code sent through sendMessage(): 1 started, 13 finding server, 2 and 3 ping, 4
     * and 5 download, 6 and 7 upload, 8 finished, 9 interrupted.
     */
    private int state = 0;
    private int progress;
    private int pingMs;
    private double jitterMs;
    private double downloadMbps;
    private double uploadMbps;
    private long testStartTime;
    private long testEndTime;
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    private int downloadThreadsUsed;
    private int uploadThreadsUsed;
    private double latitude;
    private double longitude;
    private double locationAccuracy;
    private long locationTime;
    private float speed;
    private double altitude;
    private Context context;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> rssiSamples;
    /**
     * Per-sample rates in kilobits per second, keyed by the millisecond they were recorded.
     * Entries older than the configured window are dropped, so the reported speed averages only
     * recent samples. A second sample recorded in the same millisecond replaces the first.
     */
    TreeMap<Long, Long> downloadSlidingWindow = new TreeMap<>();
    TreeMap<Long, Long> uploadSlidingWindow = new TreeMap<>();
    /**
     * Volatile because stop() sets it from another thread. The test thread reads it before and
     * after the ping stage and in the periodic checks of both transfer loops.
     */
    private volatile boolean stopRequested = false;
    private boolean pingRunning;
    private boolean wifiRunning;
    /**
     * Percent deviation above which either the Wi-Fi link speed samples or the RSSI level samples
     * mark the connection as unstable.
     */
    private double wifiDeviationLimit = 15;
    /**
     * Selects how the final speed is filtered. For download, 0 uses NetworkUtils.trimTails() and
     * any other value uses trimBatchedMeans(). For upload, a value above 0 switches to batched
     * means. The field is static, so it applies to every instance.
     */
    public static int sampleMode = 0;
    private ArrayList<Integer> downloadUsedThreadSamples;
    private ArrayList<Integer> uploadUsedThreadSamples;
    /**
     * Filled once per second by the signal polling thread through
     * PoorDominanceModule.countDominance(). The logging thread gets a clone of it.
     */
    private SparseIntArray poorDominance;
    private TelephonyManager telephonyManager;
    private Thread wifiPollThread;
    private Thread pingThread;
    private Thread signalPollThread;
    /**
     * Service state texts keyed by the time they arrived. A new entry is added only when the MD5
     * of the text differs from the last stored one.
     */
    private HashMap<Long, String> serviceStateMap;
    private HashMap<Long, String> signalStrengthsMap;
    /**
     * Hold the MD5 of the last stored service state and signal strength texts, which the listener
     * uses to skip repeats.
     */
    private String serviceStateSummary = "";
    private String signalStrengthSummary = "";
    private Thread phoneStateThread;
    /**
     * One-element array through which the phone state thread publishes its Looper, so
     * stopPhoneStateListener() can quit it. The slot stays null until that thread has run.
     */
    final Looper[] looperHolder = new Looper[1];
    PhoneStateListener phoneStateListener;
    private SignalStrengthSummary signalSummary;
    /**
     * Router byte counters from UPnP. Indexes 0 and 1 hold the received counter before and after
     * download; indexes 2 and 3 hold the sent counter before and after upload. Entries stay 0 when
     * Wi-Fi is off or no value arrives.
     */
    private long[] trafficBytes = new long[4];
    /**
     * Collects the error texts that either UPnP listener receives with key 300. The text is logged
     * and stored in the result as cross traffic stats errors.
     */
    private String upnpErrors = "";
    /**
     * Static, so one poller outlives a test and can be reused by the next. run() decides whether
     * to reuse it, re-attach its listener or create a new one.
     */
    public static UpnpTrafficPoller upnpClient;
    /**
     * Static copy of the latest result. It is set just before state 8 is sent and read by the
     * logging thread.
     */
    public static SpeedTestResult lastResult;
    /**
     * Set by the Wi-Fi stability check and by the cross traffic check in run(). They are written
     * into the log as isUnstableWifi and isCrossTraffic.
     */
    private boolean unstableWifi = false;
    private boolean crossTraffic = false;
    private ServiceState serviceState = null;
    private Integer defaultSubId;
    /**
     * Filtered per-interval rates from the end of each transfer stage, added to the log as
     * FilteredDownloadSamples and FilteredUploadSamples. The upload list is filled only when
     * sampleMode is above 0.
     */
    private ArrayList<Long> filteredDownloadSamples = new ArrayList<>();
    private ArrayList<Long> filteredUploadSamples = new ArrayList<>();
    /**
     * Raw round-trip samples from runPingTest(). The jitter is computed from this same list.
     */
    private List<Float> preTestPingSamples;

    /**
     * Without a server, run() picks one from the fetched list.
     */
    public ProbeHolder() {
        this.server = null;
        this.testThread = null;
        this.state = 0;
    }

    /**
     * A given server skips the selection step. run() still fetches the server list, and it ends
     * the run if that fetch fails or returns no servers.
     */
    public ProbeHolder(Server server) {
        this.server = server;
        this.testThread = null;
        this.state = 0;
    }

    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument falls back to a fresh default SpeedTestOptions before the copy.
     */
    public void setTestOptions(SpeedTestOptions options) {
        if (options == null) {
            options = new SpeedTestOptions();
            EDebug.l("!SpeedTest::initTestOptions() -> set default options");
        }
        testOptions.copy(options);

        EDebug.l("SpeedTest::initTestOptions() -> " + testOptions.toString());
    }

    /**
     * Starts the test on a background thread.
     */
    public void start(Context context) {
        // The telephony manager, default data subscription, context and handler are set before the
        // running-test check. A second call during a run therefore replaces the handler that the
        // running test posts to, then returns. Only the application context is kept for the
        // background threads.
        this.telephonyManager = SubscriptionHelper.getInstance().getDefaultTelephonyManager(context);
        this.defaultSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread, so every listener callback arrives there.
                dispatchEvent(msg.what, msg.obj);
            }
        };

        if (testThread != null) {
            EDebug.l("startAsync:testThread != null");
            return;
        }

        // prepareLogData() adds this value as CF only when it is non-empty, so clearing it here
        // drops any value left from before this run.
        ProbeCommands.lastResult = "";
        stopRequested = false;
        // State 1 is posted before the thread starts. Because all messages go through the same
        // handler in order, onTestStarted() comes before every other callback of this run.
        state = 1;
        sendMessage(state, true);
        // The measurement fields are reset here because run() fills them in place and the result
        // is built from them.
        progress = 0;
        pingMs = 0;
        jitterMs = 0;
        downloadMbps = 0;
        uploadMbps = 0;
        testStartTime = 0;
        testEndTime = 0;
        downloadTransferredMb = 0;
        uploadTransferredMb = 0;
        downloadThreadsUsed = 0;
        uploadThreadsUsed = 0;
        latitude = 0;
        longitude = 0;
        locationAccuracy = 0;
        altitude = 0;
        speed = 0;

        // The instance itself is the Runnable; run() clears testThread again when it ends.
        testThread = new Thread(this);
        testThread.start();
    }

    public void stop() {
        EDebug.l("!!! SpeedTest::stopTest()");
        // Only sets the flag. The test thread notices it at its next check, which is before or
        // after the ping stage or a periodic check in a transfer loop, and then reports state 9.
        stopRequested = true;
    }

    /**
     * Looks up the best server in the background and reports it on the main thread.
     */
    public static void findBestServer(Context context, SpeedTestListener.GetBestServer callback) {
        // The handler is bound to the main looper, so the callback runs there.
        // ServerSelector.requestServer() runs on a new thread, and its return value is passed
        // through msg.obj unchanged.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                callback.getBestServerCallback((Server) msg.obj);
            }
        };
        new Thread(() -> {
            Server server = ServerSelector.requestServer(context);
            Message msg = new Message();
            msg.obj = server;
            handler.sendMessage(msg);
        }).start();
    }

    /**
     * Runs the stages in a fixed order: server fetch, packet loss start, ping, download, upload,
     * then result assembly and logging. Returns before the transfers leave testEnded false, so the
     * inactive broadcast at the end is sent only after a normal finish or a fatal error; the
     * transfer failure paths send it themselves. The finally block always runs cleanup() and
     * clears testThread.
     */
    @Override
    public void run() {
        // set when the test finished or failed with an error after the setup stages
        boolean testEnded = false;
        try {
            EDebug.l("Runnable:begin");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android P and later, the latest ServiceState reported through the callback is
                // kept in serviceState.
                NetworkUtils.requestServiceState(context, newState -> serviceState = newState);
            }

            // Key 300 carries an error text. Other keys are ignored by this listener.
            UpnpTrafficPoller.UpnpResultListener listener = (i, o) -> {
                if (i == 300) {
                    EDebug.l("UPnPInternetStats::Error: " + o);
                    upnpErrors += o;
                }
            };

            // A poller that is still initialising from an earlier run keeps going with this run's
            // listener. Otherwise a new poller is created only when there is none or its gateway
            // is not ready; a ready poller is reused as it is.
            if (upnpClient != null && !upnpClient.isFinished()) {
                EDebug.l("BaseProbe:UPnPInternetStats::initUPnP: !isInitFinished()");
                upnpClient.setListener(listener);
            } else if (upnpClient == null || !upnpClient.isGatewayReady()) {
                // init UPnP
                upnpClient = new UpnpTrafficPoller(context, listener);
                upnpClient.start();
            }

            // The location arrives asynchronously and may land after the result is built. Until
            // then the fields stay 0, and prepareLogData() then requests a location itself because
            // the result's coordinates are 0.
            LocationUtils.requestAsyncOneTimeLocation(context, new LocationResultListener() {
                @Override
                public void onLocation(Location location) {
                    EDebug.l("SpeedTest::requestOneTimeLocation");
                    if (location != null) {
                        EDebug.l("SpeedTest::requestOneTimeLocation:Location -> " + location);
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        locationAccuracy = location.getAccuracy();
                        altitude = location.getAltitude();
                        speed = location.getSpeed();
                        locationTime = location.getTime();
                    }
                }

                @Override
                public void onFailed(String error) {
                    EDebug.l("@ SpeedTest::requestOneTimeLocation:onFailed: " + error);
                }
            });

            // Fresh sample containers for this run. The polling threads and the phone state
            // listener add to them while the transfers run.
            linkSpeedSamples = new ArrayList<>();
            pingToRouterSamples = new ArrayList<>();
            rssiSamples = new ArrayList<>();
            downloadUsedThreadSamples = new ArrayList<>();
            uploadUsedThreadSamples = new ArrayList<>();
            poorDominance = new SparseIntArray();
            serviceStateMap = new HashMap<>();
            signalStrengthsMap = new HashMap<>();
            signalSummary = new SignalStrengthSummary();

            // fetch the server list
            state = 13;
            sendMessage(state, true);
            // Failure handling: a null response sends code 12. A non-successful response sends 16
            // when its error body mentions an ISP mismatch, and 12 otherwise. A null or empty list
            // sends 17. Each of these paths returns before the active test broadcast.
            Response<List<Server>> response = ServerSelector.fetchServers(context);
            if (response == null) {
                sendMessage(12, "Server is NULL");
                return;
            } else if (!response.isSuccessful()) {
                if (response.errorBody().string().contains("ISP mismatch")) {
                    sendMessage(16, "Wrong ISP network to perform test");
                } else {
                    sendMessage(12, "Server is NULL");
                }
                return;
            } else {
                List<Server> servers = response.body();
                if (servers == null || servers.isEmpty()) {
                    sendMessage(17, "No servers");
                    return;
                }
                if (server == null) {
                    server = ServerSelector.selectServer(context, servers);
                    if (server == null) {
                        sendMessage(12, "Server is NULL");
                        return;
                    }
                }
            }
            // Packet loss is measured against the chosen server for the rest of the test. Its
            // values are read when the result is built, and the test is stopped right after that.
            PacketLossTest.startTest(context, server.Domain, 250, 2112);

            if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) {
                EDebug.l("Outdoor detection: enabled");
                AutoPosition.getInstance(context).start();
            }

            // The stop checks around the ping stage end the run with state 9 before any transfer
            // or side thread has started.
            if (stopRequested) {
                state = 9;
                sendMessage(state, "'stop threads' action. before PING stage");
                testThread = null;
                return;
            }

            // The test length in the result counts from here. It excludes the server fetch but
            // includes ping, both transfers, the stop of the polling threads and the half-second
            // pause before testEndTime.
            testStartTime = System.currentTimeMillis();
            // runPingTest() returns true on every path, so the run continues even after it
            // reported state 9 for a lost connection. Only the stopRequested check below can end
            // the run at this point.
            if (!runPingTest()) {
                testThread = null;
                return;
            }
            if (stopRequested) {
                state = 9;
                sendMessage(state, "'stop threads' action. after PING stage");
                testThread = null;
                return;
            }

            // Announces an active test. It is paired with the false broadcast on the transfer
            // failure paths and at the end of run().
            NetworkUtils.sendActiveTestBroadcast(context, true);

            // wait up to 2.5 s for the UPnP client to finish initialising
            int i1 = 0;
            // Makes up to 25 checks 100 ms apart, so it waits at most about 2.5 s for the UPnP
            // poller to finish initialising. The run continues after that either way.
            while (i1 < 25) {
                if (upnpClient.isFinished()) {
                    break;
                } else NetworkUtils.sleep(100L);
                i1++;
            }

            // The Wi-Fi and gateway ping threads start only on Wi-Fi, while signal polling and the
            // phone state listener always start. cleanup() stops all four.
            startWifiPolling();
            startPingThread();
            startSignalPolling();
            startPhoneStateThread();

            // After a half-second pause, the app's received bytes are read as the baseline, and
            // startUpnpStats(0) asks the router for its counter into trafficBytes[0].
            NetworkUtils.sleep(500L);
            // rx/tx before download
            double downloadTrafficBegin = readDownloadTrafficMb();
            startUpnpStats(0);

            // start DL
            long downloadTestBegin = System.currentTimeMillis();
            ArrayList<Long> downloadSamples = new ArrayList<>();
            // Uses a single starting thread when NetworkUtils.hasActiveDataConnection() reports
            // true, otherwise the configured count. runDownloadTest() may add threads from there.
            int threadsCount = NetworkUtils.hasActiveDataConnection(context, telephonyManager) ? 1 : testOptions.getDownloadThreadsCount();
            // On failure this path clears the broadcast and runs cleanup() itself. The finally
            // block runs cleanup() again, and testEnded stays false, so the false broadcast is not
            // sent twice.
            if (!runDownloadTest(threadsCount, downloadSamples)) {
                testThread = null;
                NetworkUtils.sendActiveTestBroadcast(context, false);
                cleanup();
                return;
            }
            long downloadTestEnd = System.currentTimeMillis();
            // rx/tx download
            double downloadTrafficEnd = readDownloadTrafficMb();
            // App traffic in MB during the download stage, from TrafficStats. It is compared below
            // with the router's counter for the same stage.
            double downloadTrafficTotal = downloadTrafficEnd - downloadTrafficBegin;
            startUpnpStats(1);

            // The same half-second pause and baselines are taken for upload: the app's sent bytes
            // and router counter index 2.
            NetworkUtils.sleep(500L);
            // rx/tx before upload
            double uploadTrafficBegin = readUploadTrafficMb();
            startUpnpStats(2);

            // start UL
            long uploadTestBegin = System.currentTimeMillis();
            ArrayList<Long> uploadSamples = new ArrayList<>();
            // Same thread count rule as for download, using the upload thread count from the
            // options.
            threadsCount = NetworkUtils.hasActiveDataConnection(context, telephonyManager) ? 1 : testOptions.getUploadThreadsCount();
            if (!runUploadTest(threadsCount, uploadSamples, testOptions.getSpeedTestType())) {
                testThread = null;
                NetworkUtils.sendActiveTestBroadcast(context, false);
                cleanup();
                return;
            }
            long uploadTestEnd = System.currentTimeMillis();
            // rx/tx upload
            double uploadTrafficEnd = readUploadTrafficMb();
            double uploadTrafficTotal = uploadTrafficEnd - uploadTrafficBegin;
            startUpnpStats(3);

            // stop WiFi stats
            stopWifiPolling();
            // The polling threads stop before the Wi-Fi stability check, so the sample lists no
            // longer grow while they are read. The phone state listener keeps running until
            // cleanup().
            stopPingThread();
            stopSignalPolling();

            NetworkUtils.sleep(500L);
            ArrayList<Double> rssiLevelSamples = new ArrayList<>();
            for (Integer sample : rssiSamples) {
                // Converts each raw RSSI into a level from 0 to 10 with
                // WifiManager.calculateSignalLevel(). The deviation check works on these levels,
                // not on dBm.
                double rssiDbm = WifiManager.calculateSignalLevel(sample, 11);
                rssiLevelSamples.add(rssiDbm);
            }
            double linkSpeedPercentDeviation = NetworkUtils.percentDeviationWithoutFirst(linkSpeedSamples);
            double RSSISignalPercentDeviation = NetworkUtils.percentDeviationWithoutFirst(rssiLevelSamples);
            EDebug.l("=== linkSpeedPercentDeviation: " + NetworkUtils.roundDouble(linkSpeedPercentDeviation, 2) + "% | RSSISignalPercentDeviation: " + NetworkUtils.roundDouble(RSSISignalPercentDeviation, 2) + "%");
            // Example: a link speed deviation of 18% exceeds the 15% limit and raises warning 15
            // even when the RSSI levels are steady.
            if (linkSpeedPercentDeviation > wifiDeviationLimit || RSSISignalPercentDeviation > wifiDeviationLimit) {
                unstableWifi = true;
                sendMessage(15, "Your wi-fi is unstable at the moment");
            }
            // Taken after the polling threads stop and the half-second pause, so both count toward
            // the test length.
            testEndTime = System.currentTimeMillis();

            Float downloadCrossTrafficMbps = null;
            Float downloadCrossTrafficMb = null;
            Float uploadCrossTrafficMbps = null;
            Float uploadCrossTrafficMb = null;

            try {
                // Converts the router counter difference to MB by dividing twice by 1024; for
                // example, 104,857,600 bytes gives 100 MB. This double is only logged; the float
                // copy below feeds the result.
                double downloadTransferred = trafficBytes[1] - trafficBytes[0];
                downloadTransferred = downloadTransferred / 1024;
                downloadTransferred = downloadTransferred / 1024;
                // The app's share of the traffic is the larger of the MB counted by the download
                // workers and the TrafficStats difference.
                double downloadTransferredApp = Math.max(downloadTransferredMb, downloadTrafficTotal);
                // Stage duration in seconds, used as the divisor of the cross traffic rate.
                double d = (double) (downloadTestEnd - downloadTestBegin);
                d = d / 1000;
                EDebug.l("DL -> Router MB: " + downloadTransferred + " | Test MB: " + downloadTransferredMb + " | TS_App: " + downloadTrafficTotal + " | Time: " + d);
                double uploadTransferred = trafficBytes[3] - trafficBytes[2];
                uploadTransferred = uploadTransferred / 1024;
                uploadTransferred = uploadTransferred / 1024;
                double uploadTransferredApp = Math.max(uploadTransferredMb, uploadTrafficTotal);
                double e = (double) (uploadTestEnd - uploadTestBegin);
                e = e / 1000;
                EDebug.l("UL -> Router MB: " + uploadTransferred + " | Test MB: " + uploadTransferredMb + " | TS_App: " + uploadTrafficTotal + " | Time: " + e);

                float downloadTransferredBytes = trafficBytes[1] - trafficBytes[0];
                downloadTransferredBytes = downloadTransferredBytes / 1024;
                downloadTransferredBytes = downloadTransferredBytes / 1024;
                downloadCrossTrafficMb = downloadTransferredBytes;

                float uploadTransferredBytes = trafficBytes[3] - trafficBytes[2];
                uploadTransferredBytes = uploadTransferredBytes / 1024;
                uploadTransferredBytes = uploadTransferredBytes / 1024;
                uploadCrossTrafficMb = uploadTransferredBytes;

                // Cross traffic rate = (router MB − app MB) × 8 / seconds. Example: router 100 MB
                // and app 60 MB over 10 s give (100 − 60) × 8 / 10 = 32 Mbps.
                downloadCrossTrafficMbps = (float) ((downloadTransferredBytes - downloadTransferredApp) * 8 / d);
                uploadCrossTrafficMbps = (float) ((uploadTransferredBytes - uploadTransferredApp) * 8 / e);

                // Both rates were just assigned, so the two-decimal rounding always runs. The MB
                // values are rounded to four decimals.
                if (downloadCrossTrafficMbps != null) {
                    downloadCrossTrafficMbps = NetworkUtils.roundFloat(downloadCrossTrafficMbps, 2);
                }
                if (uploadCrossTrafficMbps != null) {
                    uploadCrossTrafficMbps = NetworkUtils.roundFloat(uploadCrossTrafficMbps, 2);
                }
                downloadCrossTrafficMb = NetworkUtils.roundFloat(downloadCrossTrafficMb, 4);
                uploadCrossTrafficMb = NetworkUtils.roundFloat(uploadCrossTrafficMb, 4);
            } catch (Exception e) {
                EDebug.l(e);
            }

            // A negative rate is dropped as null instead of reported. This happens, for example,
            // when no router counter arrived, so trafficBytes stayed 0 and the router side is 0
            // MB.
            if (downloadCrossTrafficMbps != null && downloadCrossTrafficMbps < 0) {
                EDebug.l("# downloadCrossTrafficMbps -> downloadCrossTrafficMbps < 0");
                downloadCrossTrafficMbps = null;
            }

            if (uploadCrossTrafficMbps != null && uploadCrossTrafficMbps < 0) {
                EDebug.l("# uploadCrossTrafficMbps -> uploadCrossTrafficMbps < 0");
                uploadCrossTrafficMbps = null;
            }

            if (downloadCrossTrafficMbps != null) {
                // Cross traffic above 10% of the measured speed raises a warning. For example, 32
                // Mbps against a 200 Mbps download exceeds the 20 Mbps threshold.
                if (downloadCrossTrafficMbps > downloadMbps * 0.1) {
                    crossTraffic = true;
                    sendMessage(15, "Heavy use on your local network (download)");
                }
            }

            if (uploadCrossTrafficMbps != null) {
                if (uploadCrossTrafficMbps > uploadMbps * 0.1) {
                    crossTraffic = true;
                    sendMessage(15, "Heavy use on your local network (upload)");
                }
            }

            EDebug.l("downloadCrossTrafficMbps -> " + downloadCrossTrafficMbps);
            EDebug.l("uploadCrossTrafficMbps -> " + uploadCrossTrafficMbps);
            EDebug.l("UPnP stats errors -> " + upnpErrors);

            String deviceData = Build.MANUFACTURER + "|" + Build.MODEL;

            List<SCellInfo> sCellInfoList = new ArrayList<>();
            // The first phone state is the fallback, and the one whose subscription matches the
            // default data subscription replaces it. Every state is refreshed and converted for
            // the result's cell list.
            List<PhoneState> phoneStates = PhoneState.getAllPhoneStates(context);
            PhoneState currentPhoneState = phoneStates.get(0);

            for (PhoneState phoneState : phoneStates) {
                if (defaultSubId != null && phoneState.subscriptionId == defaultSubId) {
                    currentPhoneState = phoneState;
                }
                phoneState.refresh(context);
                sCellInfoList.add(phoneState.toSCellInfo());
            }
            String connectionTypeHuman = currentPhoneState.activeConnection;
            // A connection type of −1 stands for Wi-Fi; otherwise the network type of the chosen
            // phone state is used.
            int connectionType = NetworkUtils.isWifiConnected(context) ? -1 : currentPhoneState.networkType;

            String cityName = null;
            try {
                // The city is looked up only when both coordinates are non-zero, so a location
                // still missing at this point leaves cityName null.
                if (latitude != 0.0 && longitude != 0.0) {
                    Location location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setAccuracy((float) locationAccuracy);
                    cityName = LocationUtils.getCityName(context, location, true);
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            // prepare test results
            lastResult = new SpeedTestResult.Builder(context)
                    .date(new Date())
                    .targetServer(server)
                    .indoorOutdoorStatus(AutoPosition.getIndoorOutdoorStatus())
                    .locationTime(locationTime)
                    .packetLoss(PacketLossTest.getPacketLoss())
                    .packetLossUL(PacketLossTest.getPacketLossUL())
                    .packetLossDL(PacketLossTest.getPacketLossDL())
                    .setUserIP(server.UserIP)
                    .setUserISP(server.UserISP)
                    .ping(pingMs)
                    .downloadSpeed((float) downloadMbps)
                    .uploadSpeed((float) uploadMbps)
                    .length(testEndTime - testStartTime)
                    .latitude(latitude)
                    .longitude(longitude)
                    .accuracy(locationAccuracy)
                    .speed(speed)
                    .altitude(altitude)
                    .downloadTransferredMb(downloadTransferredMb)
                    .uploadTransferredMb(uploadTransferredMb)
                    .downloadSamples(downloadSamples)
                    .uploadSamples(uploadSamples)
                    .pingToRouterSamples(pingToRouterSamples)
                    .linkSpeedSamples(linkSpeedSamples)
                    .RSSISamples(rssiSamples)
                    .downloadCrossTrafficSpeed(downloadCrossTrafficMbps)
                    .uploadCrossTrafficSpeed(uploadCrossTrafficMbps)
                    .downloadCrossTrafficTransferredMb(downloadCrossTrafficMb)
                    .uploadCrossTrafficTransferredMb(uploadCrossTrafficMb)
                    .crossTrafficStatsErrors(upnpErrors)
                    .downloadThreadsUsed(downloadThreadsUsed)
                    .uploadThreadsUsed(uploadThreadsUsed)
                    .testOptions(testOptions)
                    .jitter((int) jitterMs)
                    .preTestPingSamples(preTestPingSamples)
                    .downloadUsedThreadSamples(downloadUsedThreadSamples)
                    .uploadUsedThreadSamples(uploadUsedThreadSamples)
                    .deviceInfo(deviceData)
                    .connectionType(connectionType)
                    .connectionTypeHuman(connectionTypeHuman)
                    .cityName(cityName)
                    .cellInfoList(sCellInfoList)
                    .build();
            // Packet loss has already been read into the builder above, so stopping the test here
            // does not affect the result.
            PacketLossTest.stopTest();

            // AutoPosition was started only when outdoor detection is enabled, and the same
            // setting decides whether it is stopped.
            if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) {
                AutoPosition.getInstance(context).stop();
            }

            // State 8 hands the result object to onTestFinished() before logging starts.
            state = 8;
            sendMessage(state, lastResult);

            // Logging runs on its own thread so the test thread can finish. It gets a clone of
            // poorDominance but the same service state and signal strength maps and the same
            // summary. The phone state listener can still update these until cleanup() unregisters
            // it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EDebug.l("Sending result thread STARTED!");
                        EDebug.l("##### Lat:" + latitude + " Lon:" + longitude);
                        if (lastResult != null) {
                            prepareLogData(context, lastResult, poorDominance.clone(), serviceStateMap, signalStrengthsMap, signalSummary);
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    EDebug.l("Sending result thread FINISHED!");
                }
            }).start();

            EDebug.l("Runnable:end");
            testThread = null;
            testEnded = true;
        } catch (Throwable e) {
            // Any Throwable from the stages becomes fatal error 14 with its message. It also
            // counts as an ended test for the broadcast below.
            EDebug.l(e);
            sendMessage(14, e.getMessage());
            testEnded = true;
        } finally {
            // Runs on every exit, including the early returns, so cleanup() is called and
            // testThread is cleared whatever happened.
            cleanup();
            testThread = null;
        }
        if (testEnded) {
            NetworkUtils.sendActiveTestBroadcast(context, false);
        }
    }

    /**
     * Each stop method only clears flags, interrupts threads or unregisters the listener. Calling
     * cleanup() more than once per run repeats those steps, as happens on the transfer failure
     * paths.
     */
    private void cleanup() {
        stopWifiPolling();
        stopPingThread();
        stopSignalPolling();
        stopPhoneStateListener();
    }

    /**
     * Bytes received by this app's UID since boot, in MB. The difference of two readings gives the
     * app's traffic during a stage. Returns 0 if the call throws.
     */
    private double readDownloadTrafficMb() {
        double result = 0;
        try {
            long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            result = (double) rx / 1024 / 1024;
        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /**
     * Same as readDownloadTrafficMb(), but for bytes sent.
     */
    private double readUploadTrafficMb() {
        double result = 0;
        try {
            long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            result = (double) tx / 1024 / 1024;
        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /**
     * The index selects which slot of trafficBytes the next value fills: 0 and 1 take key 100, and
     * 2 and 3 take key 200. Key 300 from any index is added to upnpErrors. Off Wi-Fi nothing is
     * requested and the slots stay 0.
     */
    private void startUpnpStats(int index) {
        if (NetworkUtils.isWifiConnected(context)) {
            UpnpTrafficPoller.UpnpResultListener upnpResultListener = new UpnpTrafficPoller.UpnpResultListener() {
                @Override
                public void onResult(int i, Object o) {
                    EDebug.l("getUPnPStats:: index:" + index + " | key:" + i + " | value: " + o);
                    if (index == 0 || index == 1) {
                        if (i == 100) {
                            // The value arrives as an Object and is parsed from its text form.
                            trafficBytes[index] = Long.valueOf(o.toString());
                        } else if (i == 300) {
                            // error
                            upnpErrors += o;
                        }
                    } else if (index == 2 || index == 3) {
                        if (i == 200) {
                            trafficBytes[index] = Long.valueOf(o.toString());
                        } else if (i == 300) {
                            // error
                            upnpErrors += o;
                        }
                    } else if (i == 300) {
                        upnpErrors += o;
                    }

                }
            };
            upnpClient.setListener(upnpResultListener);
            upnpClient.startPolling();
        }
    }

    /**
     * Pings the Wi-Fi gateway once a second for the whole transfer time and records each reply
     * time in pingToRouterSamples.
     */
    private void startPingThread() {
        if (NetworkUtils.isWifiConnected(context)) {
            pingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pingRunning = true;
                    int time = 1; // sec
                    // Example: 10,000 ms download plus 10,000 ms upload plus 2,000 ms gives 22,000
                    // ms, so the ping deadline and the read loop limit are both 22 s.
                    int pingLimitMs = testOptions.getDownloadTimeMs() + testOptions.getUploadTimeMs() + 2000; // ms, test time + some delay
                    int pingCount = pingLimitMs / 1000; // sec
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The gateway address comes from the DHCP info, formatted as dotted text.
                    String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
                    try {
                        // -n no resolve
                        // -s packet size bytes
                        // -t set IP TTL
                        // -w deadline (timeout of control C) sec.
                        // -W wait in timeout of respond
                        String command = "ping -i " + time + " -n -s 32 -t 128 -w " + pingCount + " -W 10 -v " + gateway;
                        EDebug.l("SpeedTest:startPingThread: %s", command);

                        // The system ping binary runs as a child process, and its output is read
                        // line by line.
                        Process p = Runtime.getRuntime().exec(command);
                        EDebug.l("Ping process after exec() | " + p.toString());
                        long endTimeMs = System.currentTimeMillis() + pingCount * 1000;

                        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        EDebug.l("Ping process after process.getInputStream()");

                        String line;
                        while ((line = r.readLine()) != null) {
                            // The loop ends on the time limit or when stopPingThread() clears
                            // pingRunning. Both are checked only after readLine() returns the next
                            // line.
                            if (System.currentTimeMillis() >= endTimeMs || !pingRunning) {
                                break;
                            }

                            try {
                                // Header and summary lines are skipped, so only reply lines reach
                                // the parser.
                                if (line.isEmpty() || line.contains("statistics") || line.contains("min/avg/max/mdev") || line.contains("bytes of data.") || line.contains(" packets transmitted, ")) {
                                    continue;
                                }

                                if (line.contains("time=")) {
                                    // For a line ending in 'time=12.3 ms', the text between
                                    // 'time=' and the last 'ms' is '12.3 '. Double.valueOf accepts
                                    // this as 12.3 because it trims surrounding whitespace.
                                    int start = line.lastIndexOf("time=");
                                    int end = line.lastIndexOf("ms");
                                    if (start >= 0 && end >= 0) {
                                        String temp = line.substring(start + 5, end);
                                        // add sample to stat
                                        pingToRouterSamples.add(Double.valueOf(temp));
                                    }
                                }

                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }

                    } catch (Exception e) {
                        EDebug.l(e);
                    } finally {
                        // pingRunning is cleared however the read ends, including on an exception.
                        pingRunning = false;
                    }
                }
            });
            pingThread.start();
        }
    }

    /**
     * Prepares a Looper on a new thread, so the PhoneStateListener created there delivers its
     * callbacks on this thread rather than the main thread. Looper.loop() blocks until
     * stopPhoneStateListener() quits the looper.
     */
    private void startPhoneStateThread() {
        phoneStateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                looperHolder[0] = Looper.myLooper();

                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState state) {
                        super.onServiceStateChanged(state);
                        if (state != null) {
                            try {
                                // Changes are de-duplicated by the MD5 of the state text. For
                                // example, two identical service states reported one second apart
                                // leave only one map entry.
                                String md5 = NetworkUtils.md5(state.toString());
                                if (!md5.contentEquals(serviceStateSummary)) {
                                    serviceStateMap.put(System.currentTimeMillis(), state.toString());
                                    serviceStateSummary = NetworkUtils.md5(state.toString());
                                }
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }

                    }

                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        try {
                            // The summary is updated before the null check, so it also receives
                            // null signal strengths.
                            signalSummary.update(signalStrength);
                            if (signalStrength == null) {
                                return;
                            }
                            String md5 = NetworkUtils.md5(signalStrength.toString());
                            if (!md5.contentEquals(signalStrengthSummary)) {
                                signalStrengthsMap.put(System.currentTimeMillis(), signalStrength.toString());
                                signalStrengthSummary = NetworkUtils.md5(signalStrength.toString());
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                Looper.loop();
            }
        });
        phoneStateThread.start();
    }

    /**
     * Once a second, fetches cell info and counts dominance into poorDominance. An interrupt
     * during the sleep throws and ends the loop, and Thread.interrupted() ends it if the interrupt
     * arrives between iterations. Any other exception also ends the polling.
     */
    private void startSignalPolling() {
        signalPollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.interrupted()) {
                        PoorDominanceModule.countDominance(PCellInfo.fetchCellInfo(context, telephonyManager), poorDominance);
                        Thread.sleep(1000L);
                    }
                } catch (Exception e) {
                    // interrupted while sleeping: polling ends
                }
            }
        });
        signalPollThread.start();
    }

    /**
     * Every second, records the link speed when ProbeCommands returns one, and always records the
     * RSSI. These feed the stability check in run() and the result. Polling ends when wifiRunning
     * is cleared or the sleep is interrupted.
     */
    private void startWifiPolling() {
        if (NetworkUtils.isWifiConnected(context)) {
            wifiPollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        wifiRunning = true;
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        while (wifiRunning) {
                            Integer currentLinkSpeed = ProbeCommands.getWifiLinkSpeed(context);
                            if (currentLinkSpeed != null) {
                                linkSpeedSamples.add((double) currentLinkSpeed);
                            }

                            wifiInfo = wifiManager.getConnectionInfo();
                            int rssi = wifiInfo.getRssi();
                            rssiSamples.add(rssi);

                            Thread.sleep(1000L);
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            });
            wifiPollThread.start();
        }
    }

    /**
     * Clears the flag that the ping read loop checks after each output line, then interrupts the
     * thread if one was started.
     */
    private void stopPingThread() {
        pingRunning = false;
        if (pingThread != null) pingThread.interrupt();
    }

    private void stopSignalPolling() {
        if (signalPollThread != null) signalPollThread.interrupt();
    }

    private void stopWifiPolling() {
        wifiRunning = false;
        if (wifiPollThread != null) wifiPollThread.interrupt();
    }

    /**
     * Unregisters by listening with LISTEN_NONE, then quits the looper so Looper.loop() returns
     * and the phone state thread can end. If the thread has not yet set looperHolder[0], the
     * exception is logged and the interrupt below still runs.
     */
    private void stopPhoneStateListener() {
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            looperHolder[0].quit();
        } catch (Exception e) {
            EDebug.l(e);
        }

        try {
            if (phoneStateThread != null) phoneStateThread.interrupt();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Reports state 2, measures latency to the server, sets pingMs to the minimum and sets
     * jitterMs to the mean absolute difference between consecutive samples. −1 marks an empty
     * sample list. Exceptions are logged, and the method returns true either way.
     */
    public boolean runPingTest() {
        try {
            EDebug.l("runPingTest:begin");
            state = 2;
            sendMessage(state, true);

            // initial values
            List<Float> jitterList = new ArrayList<>();

            // create Ping test
            int count = 10;
            int miss = 5;
            double misfire = 0.2; // misfire coefficient
            PingResult result = LatencyMeasurer.measure(server.Domain, count, miss, misfire);
            preTestPingSamples = new ArrayList<>(result.array);
            List<Float> pingList = preTestPingSamples;

            // Example: samples 20, 25 and 22 give differences 5 and 3, so the jitter is 4 ms. A
            // single sample gives no differences and a jitter of −1.
            Float lastPing = -1f;
            for (Float ping : pingList) {
                if (lastPing != -1) {
                    float jitter = Math.abs(ping - lastPing);
                    jitterList.add(jitter);
                }
                lastPing = ping;
            }

            EDebug.l("SpeedTest::runPingTest():Ping array: " + Arrays.toString(pingList.toArray()));
            EDebug.l("SpeedTest::runPingTest():Jitter array: " + Arrays.toString(jitterList.toArray()));

            if (pingList.isEmpty()) {
                pingMs = -1;
            } else {
                // Ping is the minimum taken from the PingResult, not the average of the samples.
                pingMs = (int) result.min;
            }

            float totalJitter = 0;
            if (jitterList.isEmpty()) {
                jitterMs = -1;
            } else {
                for (Float jitterValue : jitterList) totalJitter = totalJitter + jitterValue;
                jitterMs = totalJitter / jitterList.size();
            }

            EDebug.l("SpeedTest::runPingTest():Ping: " + pingMs);
            EDebug.l("SpeedTest::runPingTest():Jitter: " + jitterMs);

            // State 3 carries {ping, jitter truncated to int}. Without connectivity, state 9 is
            // sent instead, but the method still returns true.
            if (NetworkUtils.isEnabled(context)) {
                state = 3;
                Integer[] out = {pingMs, (int) jitterMs};
                sendMessage(state, out);
            } else {
                state = 9;
                sendMessage(state, "No connection. PING stage");
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return true;
    }

    /**
     * Starts the given number of workers and samples the total bytes every sample interval until
     * the configured time passes or all started workers finish. It adds workers when the speed per
     * worker exceeds the limit in the options and stores the filtered mean as downloadMbps. It
     * returns false on connection timeout, lost connectivity or a stop request, after marking the
     * workers completed and sending state 9.
     */
    public boolean runDownloadTest(int downloadThreadsCount, List<Long> downloadSamples) {
        EDebug.l("runDownloadTest: %d", downloadThreadsCount);
        // initial values
        List<Long> downloadList = new ArrayList<>();

        state = 4;
        sendMessage(state, true);

        int currentDownloadThreadsCount = downloadThreadsCount;
        // All possible workers are created up front. Only the first currentDownloadThreadsCount
        // are started; the rest stay in NEW state until the speed rule starts them.
        int maxThreadsCount = currentDownloadThreadsCount + testOptions.getAdditionalThreadsCount();

        String downloadUrl;
        // A server Id of 0 selects the server's custom download URL. Otherwise the URL is built
        // from the scheme, domain and download folder plus a fixed file name.
        if (server.Id != null && server.Id == 0) {
            // custom server
            downloadUrl = server.CustomDownloadURL;
        } else {
            String downloadFile = "image31.jpg";
            downloadUrl = server.Scheme + "://" + server.Domain + server.DownloadFolderPath + downloadFile;
        }

        final DownloadWorkerThread[] downloadThreads = new DownloadWorkerThread[maxThreadsCount];
        // 1 initialization (all classes)
        for (int i = 0; i < maxThreadsCount; i++) {
            // Each worker gets a random getId query, so every request URL differs.
            downloadThreads[i] = new DownloadWorkerThread(i, downloadUrl + "?getId=" + UUID.randomUUID().toString());
        }

        // 2 start download threads
        for (int i = 0; i < currentDownloadThreadsCount; i++) {
            downloadThreads[i].start();
        }

        // 3 wait first stable connect
        boolean connectionEstablished = false;
        long timeoutTime = System.currentTimeMillis() + testOptions.getConnectionTimeoutMs();
        // Spins until any started worker has read a byte. The timeout is checked only inside this
        // loop over started workers, and every worker, started or not, is marked completed before
        // state 9 is sent.
        while (!connectionEstablished) {
            for (int i = 0; i < currentDownloadThreadsCount; i++) {
                if (downloadThreads[i].getBytesRead() != 0) {
                    connectionEstablished = true;
                    break;
                }

                if (System.currentTimeMillis() > timeoutTime) {
                    for (int j = 0; j < maxThreadsCount; j++) {
                        downloadThreads[j].completed = true;
                    }

                    state = 9;
                    sendMessage(state, "Connection timeout. DOWNLOAD stage");
                    return false;
                }
            }
        }

        boolean allFinished;

        // 4 gather stat
        downloadSlidingWindow.clear();
        long totalDownloadBytes;
        long testDownloadBegin = System.currentTimeMillis();
        long prevTime = testDownloadBegin;
        long prevDownloadBytes = 0;
        long speedBps;
        long speedBpsSmooth;
        double speedMbps = 0;
        double speedMbpsSmooth;
        long time;
        long timeDiff;
        long window = 0;
        long totalTime = 0;
        do {
            try {
                // periodic check for a lost connection or a stop request
                if ((int) ((totalTime * 100) / testOptions.getDownloadTimeMs()) % 19 == 0) {

                    // The elapsed percentage is tested for multiples of 19, so connectivity and
                    // stopRequested are checked only on samples that begin at 0%, 19%, 38%, 57%,
                    // 76% or 95%. For example, with a 10,000 ms stage, totalTime 1,900 ms gives 19
                    // and is checked, while 2,000 ms gives 20 and is not.
                    if (!NetworkUtils.isEnabled(context) || stopRequested) {
                        // sign for free resources
                        for (int i = 0; i < maxThreadsCount; i++) {
                            downloadThreads[i].completed = true;
                        }

                        state = 9;
                        sendMessage(state, "No connection or 'stop threads' action. DOWNLOAD stage");
                        return false;
                    }
                }

                NetworkUtils.sleep((long) testOptions.getDownloadSampleTimeMs());

                totalDownloadBytes = 0;
                allFinished = true;
                time = System.currentTimeMillis();

                for (int i = 0; i < currentDownloadThreadsCount; i++) {
                    // allFinished stays true only if every started worker reports finished.
                    if (allFinished && downloadThreads[i].isFinished()) {
                        allFinished = true;
                    } else allFinished = false;

                    totalDownloadBytes += downloadThreads[i].getBytesRead();
                }

                // sliding window
                timeDiff = time - prevTime;
                // Bytes × 8 divided by milliseconds gives kilobits per second. For example,
                // 1,250,000 bytes in 1,000 ms gives 10,000, which the later division by 1000 turns
                // into 10 Mbps.
                speedBpsSmooth = 8 * (totalDownloadBytes - prevDownloadBytes) / timeDiff;

                downloadList.add(speedBpsSmooth);
                // downloadSamples receives this interval's raw byte count, not the rate.
                downloadSamples.add(totalDownloadBytes - prevDownloadBytes);

                // With the sliding window enabled, entries older than the window length are
                // removed from the front, oldest key first, before this sample is added.
                if (testOptions.isValidSlidingWindow()) {
                    while (true) {
                        if (downloadSlidingWindow.isEmpty()) {
                            break;
                        } else {
                            long first = downloadSlidingWindow.firstKey();
                            if (System.currentTimeMillis() - first > testOptions.getDownloadValidSlidingWindowTimeMs()) {
                                downloadSlidingWindow.remove(downloadSlidingWindow.firstKey());
                            } else {
                                break;
                            }
                        }
                    }

                    downloadSlidingWindow.put(System.currentTimeMillis(), speedBpsSmooth);
                }

                totalTime = time - testDownloadBegin;
                // Overall average since the stage began, in kilobits per second.
                speedBps = 8 * totalDownloadBytes / totalTime;


                // take the max value
                long sum2 = 0;
                for (int i = 0; i < downloadList.size(); i++) sum2 += downloadList.get(i);
                // Mean of all interval rates so far. The long division drops the fraction, so
                // 10,000 and 10,003 average to 10,001 before conversion to 10.001 Mbps. The speed
                // used is the larger of this mean and the overall average.
                speedMbpsSmooth = (sum2 / downloadList.size()) * 1.0 / 1000;
                speedMbps = Math.max(speedBps * 1.0 / 1000, speedMbpsSmooth);

                if (testOptions.isValidSlidingWindow()) {

                    window = 0;
                    for (Long key : downloadSlidingWindow.keySet()) {
                        window += downloadSlidingWindow.get(key);
                    }
                    // With the window enabled, the window mean replaces the value above. For
                    // example, entries of 9,000, 10,000 and 11,000 give 10.0 Mbps.
                    speedMbps = window / downloadSlidingWindow.size() / 1000.0;
                }

                // if we reach enough speed, we need to add threads
                int speedLimitMbps = testOptions.getSpeedLimitForAdditionalThreadsMbps();
                // A worker is added when the speed per current worker exceeds the limit; for
                // example, 110 Mbps with a 25 Mbps limit and 4 workers gives 4.4 > 4. The count
                // grows by at most one per sample and stays below maxThreadsCount, so with 4
                // starting and 2 additional workers it can reach 5.
                if (speedMbps / speedLimitMbps > currentDownloadThreadsCount) {
                    int newDownloadThreadCount = currentDownloadThreadsCount + 1;
                    if (newDownloadThreadCount < maxThreadsCount) {
                        // given access to thread
                        currentDownloadThreadsCount = newDownloadThreadCount;
                    }

                    // Any worker within the count that is still in NEW state is started. The state
                    // check is needed because a Thread can be started only once.
                    for (int i = 0; i < currentDownloadThreadsCount; i++) {
                        if (downloadThreads[i].getState() == Thread.State.NEW) {
                            downloadThreads[i].start();
                        }
                    }
                }

                // Records the thread count for each sample, for the result and the log.
                downloadUsedThreadSamples.add(currentDownloadThreadsCount);

                prevDownloadBytes = totalDownloadBytes;
                prevTime = time;

                // Progress can go past 100 on the last sample; dispatchEvent() caps it.
                progress = (int) ((totalTime * 100) / testOptions.getDownloadTimeMs());

                // dispatch to UI thread
                double currSpeedMbps = clampSpeed(downloadMbps, speedMbps);
                // The displayed speed moves at most 10% per sample through clampSpeed().
                // downloadMbps holds that displayed value until the final result overwrites it.
                downloadMbps = currSpeedMbps;
                // Progress message 10 carries {percent, displayed Mbps, MB transferred so far}.
                sendMessage(10, new Double[]{(double) progress, currSpeedMbps, totalDownloadBytes * 1.0 / 1024 / 1024});
            } catch (Exception e) {
                EDebug.l(e);
                break;
            }

        } while (totalTime < testOptions.getDownloadTimeMs() && !allFinished);

        // 5 free resources
        totalDownloadBytes = 0;
        // Sums the started workers only and marks them completed; workers that were never started
        // are left as created.
        for (int i = 0; i < currentDownloadThreadsCount; i++) {
            totalDownloadBytes += downloadThreads[i].getBytesRead();
            downloadThreads[i].completed = true;
        }

        List<Long> filteredSamples;
        // The final speed ignores both the sliding window and the clamping. It is the mean of the
        // filtered interval rates in kbit/s, divided by 1000.
        if (sampleMode == 0) {
            filteredSamples = NetworkUtils.trimTails(downloadList);
        } else {
            filteredSamples = NetworkUtils.trimBatchedMeans(downloadList);
        }
        // The filtered list is kept for the log.
        filteredDownloadSamples.clear();
        filteredDownloadSamples.addAll(filteredSamples);
        long sum2 = 0;
        for (int i = 0; i < filteredSamples.size(); i++) sum2 += filteredSamples.get(i);
        speedMbpsSmooth = (sum2 / filteredSamples.size()) * 1.0 / 1000;
        speedMbps = speedMbpsSmooth;

        // 6 end
        progress = 100;
        // Transferred MB, rounded to four decimals; for example, 52,428,800 bytes gives 50.0.
        downloadTransferredMb = NetworkUtils.roundDouble(totalDownloadBytes * 1.0 / 1024 / 1024, 4);
        downloadMbps = speedMbps;

        state = 5;
        sendMessage(state, speedMbps);
        // The final count equals the peak count, because the count never decreases during the
        // loop.
        downloadThreadsUsed = currentDownloadThreadsCount;

        // Half-second pause before control returns to run().
        NetworkUtils.sleep(500L);
        EDebug.l("runDownloadTest:end");
        return true;
    }

    /**
     * Works like runDownloadTest(), but the worker type depends on speedTestType: 1 creates
     * WebSocketUploadWorker, 2 SseUploadWorker and 0 UploadWorkerThread. Workers first report
     * ready and are then switched to uploading. Threads are added only from 40% of the stage on,
     * and the final speed depends on speedTestType and sampleMode.
     */
    public boolean runUploadTest(int uploadThreadsCount, List<Long> uploadSamples, int speedTestType) {
        EDebug.l("runUploadTest: %d", uploadThreadsCount);
        // initial values
        List<Long> uploadList = new ArrayList<>();
        state = 6;
        sendMessage(state, true);

        int currentUploadThreadsCount = uploadThreadsCount;
        int maxThreadsCount = currentUploadThreadsCount + testOptions.getAdditionalThreadsCount();

        String uploadUrl;

        if (server.Id != null && server.Id == 0) {
            // custom server
            uploadUrl = server.CustomUploadURL;
        } else {
            // Otherwise the URL points into the server's upload folder, at 'upload.' followed by
            // server.Script.
            uploadUrl = server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload." + server.Script;
        }

        // Holds all possible workers. Only the first uploadThreadsCount are started before the
        // loop.
        final BaseTransferThread[] uploadThreads = new BaseTransferThread[maxThreadsCount];
        // 1 initialization (all classes)
        switch (speedTestType) {
            case 1:
                for (int i = 0; i < maxThreadsCount; i++) {
                    uploadThreads[i] = new WebSocketUploadWorker(i, server.Domain);
                }
                break;
            case 2:
                for (int i = 0; i < maxThreadsCount; i++) {
                    uploadThreads[i] = new SseUploadWorker(i, server.Domain);
                }
                break;
            case 0: // http upload
                for (int i = 0; i < maxThreadsCount; i++) {
                    uploadThreads[i] = new UploadWorkerThread(i, uploadUrl + "?getId=" + UUID.randomUUID().toString());
                }
                break;
        }


        // 2 start upload threads
        for (int i = 0; i < currentUploadThreadsCount; i++) {
            uploadThreads[i].start();
        }

        // 3 wait until all threads are ready
        boolean allConnected = false;
        // Spins without sleeping until every started worker reports isReady().
        while (!allConnected) {
            allConnected = true;
            for (int i = 0; i < currentUploadThreadsCount; i++) {
                if (allConnected && uploadThreads[i].isReady()) {
                    allConnected = true;
                } else allConnected = false;
            }
        }

        // 4 start upload
        EDebug.l("SpeedTest::runUploadTest(): ALL THREADS ARE READY!");
        // Uploading is switched on only after every started worker is ready, so they begin sending
        // together.
        for (int i = 0; i < currentUploadThreadsCount; i++) {
            uploadThreads[i].setUploading(true);
        }

        boolean connectionEstablished = false;
        long timeoutTime = System.currentTimeMillis() + testOptions.getConnectionTimeoutMs();
        // Same first-byte wait and timeout as the download stage; here stopTransfer() releases
        // every worker.
        while (!connectionEstablished) {
            for (int i = 0; i < currentUploadThreadsCount; i++) {
                if (uploadThreads[i].getUploadedBytes() != 0) {
                    connectionEstablished = true;
                    break;
                }

                if (System.currentTimeMillis() > timeoutTime) {
                    for (int j = 0; j < maxThreadsCount; j++) {
                        uploadThreads[j].stopTransfer();
                    }

                    state = 9;
                    sendMessage(state, "Connection timeout. UPLOAD stage");
                    return false;
                }
            }
        }

        // 5 gather stat
        uploadSlidingWindow.clear();
        long testUploadBegin = System.currentTimeMillis();
        long totalUploadBytes;
        long prevTime = testUploadBegin;
        long prevUploadBytes = 0;
        long speedBpsSmooth;
        double speedMbpsSmooth;
        double speedMbps = 0;
        long speedBps;
        long time;
        long window = 0;
        long totalTime = 0;
        long timeDiff;
        do {
            try {
                // progress percent at the start of this sample
                int elapsedPercent = (int) ((totalTime * 100) / testOptions.getUploadTimeMs());
                // periodic check for a lost connection or a stop request
                if (elapsedPercent % 19 == 0) {

                    // elapsedPercent is computed before this sample's sleep, so it reflects the
                    // previous sample's time. It drives both this every-19% check and the 40% gate
                    // for adding threads.
                    if (!NetworkUtils.isEnabled(context) || stopRequested) {
                        // sign for free resources
                        for (int i = 0; i < maxThreadsCount; i++) {
                            uploadThreads[i].stopTransfer();
                        }

                        state = 9;
                        sendMessage(state, "No connection or 'stop threads' action. UPLOAD stage");
                        return false;
                    }
                }

                NetworkUtils.sleep((long) testOptions.getUploadSampleTimeMs());

                totalUploadBytes = 0;
                // allConnected is reused here to mean that all started workers have finished.
                allConnected = true;
                time = System.currentTimeMillis();

                for (int i = 0; i < currentUploadThreadsCount; i++) {
                    if (allConnected && uploadThreads[i].isFinished()) {
                        allConnected = true;
                    } else allConnected = false;

                    totalUploadBytes += uploadThreads[i].getUploadedBytes();
                }

                // sliding window
                timeDiff = time - prevTime;
                // Kilobits per second, computed the same way as in the download loop.
                speedBpsSmooth = 8 * (totalUploadBytes - prevUploadBytes) / timeDiff;

                uploadList.add(speedBpsSmooth);
                uploadSamples.add(totalUploadBytes - prevUploadBytes);

                if (testOptions.isValidSlidingWindow()) {
                    while (true) {
                        if (uploadSlidingWindow.isEmpty()) {
                            break;
                        } else {
                            long first = uploadSlidingWindow.firstKey();
                            if (System.currentTimeMillis() - first > testOptions.getUploadValidSlidingWindowTimeMs()) {
                                uploadSlidingWindow.remove(uploadSlidingWindow.firstKey());
                            } else {
                                break;
                            }
                        }
                    }

                    uploadSlidingWindow.put(System.currentTimeMillis(), speedBpsSmooth);
                }

                totalTime = time - testUploadBegin;
                speedBps = 8 * totalUploadBytes / totalTime;

                // take the max value
                long sum2 = 0;
                for (int i = 0; i < uploadList.size(); i++) {
                    sum2 += uploadList.get(i);
                }

                speedMbpsSmooth = (double) (sum2 / uploadList.size()) * 1.0 / 1000;
                speedMbps = Math.max(speedBps * 1.0 / 1000, speedMbpsSmooth);

                if (testOptions.isValidSlidingWindow()) {

                    window = 0;
                    for (Long key : uploadSlidingWindow.keySet()) {
                        window += uploadSlidingWindow.get(key);
                    }
                    speedMbps = window / uploadSlidingWindow.size() / 1000.0;
                }

                // if we reach enough speed, we need to add threads
                int speedLimitMbps = testOptions.getSpeedLimitForAdditionalThreadsMbps();
                // Threads are added only once 40% of the stage time has passed; for example, with
                // a 10,000 ms stage, from totalTime 4,000 ms on.
                if (elapsedPercent >= 40) {

                    if (speedMbps / speedLimitMbps > currentUploadThreadsCount) {
                        int newUploadThreadCount = currentUploadThreadsCount + 1;
                        if (newUploadThreadCount < maxThreadsCount) {
                            // given access to thread
                            for (int i = 0; i < newUploadThreadCount; i++) {
                                // Each NEW worker up to the new count is started and switched to
                                // uploading right away, because it missed the ready phase.
                                currentUploadThreadsCount = newUploadThreadCount;
                                if (uploadThreads[i].getState() == Thread.State.NEW) {
                                    uploadThreads[i].start();
                                    uploadThreads[i].setUploading(true);
                                }
                            }
                            currentUploadThreadsCount = newUploadThreadCount;
                        }
                    }
                }

                // The cast applies to speedMbps before the multiplication, so 10.7 Mbps becomes 10
                // × 1024 × 16 = 163,840, and any speed below 1 Mbps gives 0.
                UploadWorkerThread.adjustUploadSize((int) speedMbps * 1024 * 16);
                uploadUsedThreadSamples.add(currentUploadThreadsCount);

                prevUploadBytes = totalUploadBytes;
                prevTime = time;

                progress = (int) ((totalTime * 100) / testOptions.getUploadTimeMs());

                // dispatch to UI thread
                double currSpeedMbps = clampSpeed(uploadMbps, speedMbps);
                uploadMbps = currSpeedMbps;
                // Progress is capped at 99 here, so 100 is sent only by the completion message
                // below.
                if (progress > 99) progress = 99;
                double transferredMb = totalUploadBytes * 1.0 / 1024 / 1024;
                sendMessage(11, new Double[]{(double) progress, currSpeedMbps, transferredMb});

                // Once the time is reached, all workers are stopped and a final 100% message is
                // sent. Before that, the loop continues while any started worker is still running,
                // and once all have finished it also sends 100% and leaves.
                if (totalTime >= testOptions.getUploadTimeMs()) {
                    for (int i = 0; i < maxThreadsCount; i++) {
                        uploadThreads[i].stopTransfer();
                    }
                } else if (!allConnected) {
                    continue;
                }
                sendMessage(11, new Double[]{100.0, uploadMbps, transferredMb});
                break;
            } catch (Exception e) {
                EDebug.l(e);
                break;
            }

        } while (totalTime < testOptions.getUploadTimeMs() && !allConnected);

        // 6 free resources
        totalUploadBytes = 0;
        // Sums the bytes of every allocated worker, including ones never started, and stops them
        // all.
        for (int i = 0; i < maxThreadsCount; i++) {
            totalUploadBytes += uploadThreads[i].getUploadedBytes();
            uploadThreads[i].stopTransfer();
        }

        // speedTestType 2 takes the mean of the trimTails() output, and a sampleMode above 0 then
        // replaces it with the batched-means result. Otherwise the last loop speed, without
        // clamping, is kept.
        if (speedTestType == 2) {
            List<Long> filteredSamples2 = NetworkUtils.trimTails(uploadList);
            long totalSum = 0;

            for (Long key : filteredSamples2) {
                totalSum += key;
            }

            speedMbps = totalSum / filteredSamples2.size() * 1.0 / 1000;
        }

        if (sampleMode > 0) {
            List<Long> mean5Values = NetworkUtils.trimBatchedMeans(uploadList);
            long totalSum = 0;

            for (Long key : mean5Values) {
                totalSum += key;
            }

            speedMbps = totalSum / mean5Values.size() * 1.0 / 1000;

            filteredUploadSamples.clear();
            filteredUploadSamples.addAll(mean5Values);
        }

        // 7 end
        progress = 100;
        uploadTransferredMb = NetworkUtils.roundDouble(totalUploadBytes * 1.0 / 1024 / 1024, 4);
        uploadMbps = speedMbps;

        state = 7;
        sendMessage(state, speedMbps);
        uploadThreadsUsed = currentUploadThreadsCount;

        NetworkUtils.sleep(500L);
        EDebug.l("runUploadTest:end");
        return true;
    }

    /**
     * Builds one JSON object with the location, Wi-Fi and cell details, subscriptions, sample
     * series and test summary, then passes it to sendToLogS(). If building throws, the keys
     * already added are kept, the message is stored under ERROR, and the partial object is still
     * sent.
     */
    private void prepareLogData(Context context, SpeedTestResult testResult, SparseIntArray poorDominance, HashMap<Long, String> serviceStateMap, HashMap<Long, String> signalStrengthsMap, SignalStrengthSummary signalSummary) {
        EDebug.l("SpeedTest:prepareDataForLogs - START");
        final JSONObject logObj = new JSONObject();
        try {
            Location location;
            // The result's location is used only when latitude, longitude and accuracy are all
            // non-zero. Otherwise a blocking one-time fix with an 8 s limit is requested and, if
            // it arrives, copied back into the result.
            if (testResult.getLocationLatitude() != 0 && testResult.getLocationLongitude() != 0 && testResult.getLocationAccuracy() != 0) {
                location = new Location("fused");
                location.setLatitude(testResult.getLocationLatitude());
                location.setLongitude(testResult.getLocationLongitude());
                location.setAccuracy(testResult.getLocationAccuracy());
                location.setAltitude(testResult.getLocationAltitude());
                if (testResult.locationTime != null) {
                    location.setTime(testResult.locationTime);
                }
                location.setSpeed(testResult.getLocationSpeed());
            } else {
                location = LocationUtils.requestSyncOneTimeLocation(context, 8000L);
                if (location != null) {
                    testResult.setLocationLatitude((float) location.getLatitude());
                    testResult.setLocationLongitude((float) location.getLongitude());
                    testResult.setLocationAccuracy(location.getAccuracy());
                    testResult.setLocationAltitude(location.getAltitude());
                    testResult.setLocationSpeed(location.getSpeed());
                    testResult.locationTime = location.getTime();
                }
            }

            String os = NetworkUtils.getOsVersion();
            String countryCode = LocationUtils.getCountryCode(context, location);
            String cityName = LocationUtils.getCityName(context, location, true);
            String devInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String rssi = ProbeCommandsManager.getWifiRssi(context);
            String bssid = ProbeCommands.getDeviceInfo(context);
            Integer wifiStandard = ProbeCommands.getWifiStandard(context);
            Integer wifiLinkSpeed = ProbeCommands.getWifiLinkSpeed(context);
            Boolean isCharging = NetworkUtils.isCharging(context);

            // The network type is read now, at logging time, so it can differ from the
            // connectionType stored in the result when the test ended.
            String activeConnection = NetworkUtils.getNetworkType(context, telephonyManager);

            if (isCharging != null) {
                logObj.put("Charging", isCharging ? 1 : 0);
            }
            if (location != null) {
                JSONObject locObj = new JSONObject();
                locObj.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
                locObj.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
                locObj.put("Accuracy", NetworkUtils.roundDouble((double) location.getAccuracy(), 2));
                locObj.put("Provider", location.getProvider());
                locObj.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 5));
                locObj.put("Speed", NetworkUtils.roundDouble((double) location.getSpeed(), 2));
                locObj.put("Time", location.getTime());
                logObj.put("Location", locObj);
            }

            if (countryCode != null && !countryCode.isEmpty()) {
                logObj.put("CountryCode", countryCode);
            }
            if (cityName != null && !cityName.isEmpty()) {
                logObj.put("CityName", cityName);
            }
            if (rssi != null && !rssi.isEmpty()) {
                logObj.put("WifiRSSI", rssi);
            }
            if (wifiStandard != null) {
                logObj.put("WifiStandard", wifiStandard);
            }
            if (wifiLinkSpeed != null) {
                logObj.put("WifiLinkSpeed", wifiLinkSpeed);
            }
            if (!bssid.isEmpty()) {
                logObj.put("BSSID", bssid);
            }
            if (!ProbeCommands.lastResult.isEmpty()) {
                logObj.put("CF", ProbeCommands.lastResult);
            }

            if (unstableWifi) {
                logObj.put("isUnstableWifi", true);
            }
            if (crossTraffic) {
                logObj.put("isCrossTraffic", true);
            }

            // Subscription info is keyed as subId_ followed by the id. Only the default data
            // subscription's entry gets the service state map, signal strength map and summary,
            // and the maps are copied into new HashMaps before conversion.
            JSONObject jsonObject = SubscriptionHelper.getSubscriptionsInfo(context);
            if (jsonObject != null && jsonObject.length() > 0) {
                Integer subId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                if (subId != null && jsonObject.has("subId_" + subId)) {
                    JSONObject object = (JSONObject) jsonObject.get("subId_" + subId);
                    try {
                        if (!serviceStateMap.isEmpty()) {
                            object.put("ServiceStateMap", NetworkUtils.mapToJson(new HashMap<>(serviceStateMap)));
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                    try {
                        if (!signalStrengthsMap.isEmpty()) {
                            object.put("SignalStrengthsMap", NetworkUtils.mapToJson(new HashMap<>(signalStrengthsMap)));
                        }

                        object.put("SignalStrengthsSummary", signalSummary.toJson());
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
                logObj.put("Subscriptions", jsonObject);
            }

            // UniqueID stays 'NONE' when GdprConsent reports the location's country as a GDPR
            // country.
            String uniqueID = "NONE";
            if (!GdprConsent.isGdprCountry(context, countryCode)) {
                uniqueID = ConfigManager.getInstance(context).getUniqueId();
            }

            // Test summary as pipe-separated key=value pairs, ending with TestStatus OK or ERROR
            // according to isValid().
            String testData = "Time=" + testResult.getDate().getTime() +
                    "|Domain=" + testResult.getServer().Domain +
                    "|Server=" + testResult.getServer().printInfo() +
                    "|ServerID=" + testResult.getServer().Id +
                    "|PacketLoss=" + testResult.getPacketLoss() +
                    "|PacketLossUL=" + testResult.getPacketLossUL() +
                    "|PacketLossDL=" + testResult.getPacketLossDL() +
                    "|Ping=" + testResult.getPing() +
                    "|Jitter=" + testResult.getJitter() +
                    "|DownloadSpeed=" + testResult.getDownloadSpeed() +
                    "|UploadSpeed=" + testResult.getUploadSpeed() +
                    "|TestLength=" + testResult.getLength();
            testData += testResult.isValid() ? "|TestStatus=OK" : "|TestStatus=ERROR";

            if (AppSettings.getInstance(context).isOutdoorDetectionEnabled()) {
                logObj.put("autoPosition", AutoPosition.getPosition());

                StringBuilder sb = new StringBuilder();
                for (Integer value : AutoPosition.getSamples()) {
                    sb.append(value).append("|");
                }
                logObj.put("autoPositionSamples", sb.toString());
            }
            logObj.put("DownloadTransferredMb", testResult.getDownloadTransferredMb());
            logObj.put("UploadTransferredMb", testResult.getUploadTransferredMb());
            if (testResult.getServer().CustomDownloadURL != null) {
                logObj.put("CustomServerDownloadURL", testResult.getServer().CustomDownloadURL);
            }
            if (testResult.getServer().CustomUploadURL != null) {
                logObj.put("CustomServerUploadURL", testResult.getServer().CustomUploadURL);
            }
            if (testResult.getDownloadCrossTrafficSpeed() != null)
                logObj.put("DownloadCrossTrafficSpeed", testResult.getDownloadCrossTrafficSpeed());
            if (testResult.getUploadCrossTrafficSpeed() != null)
                logObj.put("UploadCrossTrafficSpeed", testResult.getUploadCrossTrafficSpeed());
            if (testResult.getDownloadCrossTrafficTransferredMb() != null)
                logObj.put("DownloadCrossTrafficMb", testResult.getDownloadCrossTrafficTransferredMb());
            if (testResult.getUploadCrossTrafficTransferredMb() != null)
                logObj.put("UploadCrossTrafficMb", testResult.getUploadCrossTrafficTransferredMb());
            if (testResult.getCrossTrafficStatsErrors() != null && !testResult.getCrossTrafficStatsErrors().isEmpty())
                logObj.put("CrossTrafficStatsErrors", testResult.getCrossTrafficStatsErrors());
            logObj.put("DownloadThreadsUsed", testResult.getDownloadThreadsUsed());
            logObj.put("UploadThreadsUsed", testResult.getUploadThreadsUsed());
            if (poorDominance.size() > 0) {
                logObj.put("PoorDominance", NetworkUtils.sparseArrayToJson(poorDominance));
            }

            // Each series becomes one string with every value followed by '|', for example
            // '12.0|13.5|'. Empty series are left out of the log.
            String preTestPingData = "";
            for (Float sample : testResult.getPreTestPingSamples()) {
                preTestPingData += sample + "|";
            }
            String downloadSamples = "";
            for (Long sample : testResult.getDownloadSamples()) {
                downloadSamples += sample + "|";
            }
            String uploadSamples = "";
            for (Long sample : testResult.getUploadSamples()) {
                uploadSamples += sample + "|";
            }

            String linkSpeedSamples = "";
            for (Double sample : testResult.getLinkSpeedSamples()) {
                linkSpeedSamples += sample + "|";
            }

            String pingToRouterSamples = "";
            for (Double sample : testResult.getPingToRouterSamples()) {
                pingToRouterSamples += sample + "|";
            }

            String downloadUsedThreadSamples = "";
            for (Integer sample : testResult.getDownloadUsedThreadSamples()) {
                downloadUsedThreadSamples += sample + "|";
            }

            String uploadUsedThreadSamples = "";
            for (Integer sample : testResult.getUploadUsedThreadSamples()) {
                uploadUsedThreadSamples += sample + "|";
            }

            String RSSISamples = "";
            String RSSISamplesLevels = "";
            for (Integer sample : testResult.getRSSISamples()) {
                RSSISamples += sample + "|";
                // Levels are recomputed here on the same 0 to 10 scale that the stability check in
                // run() uses.
                RSSISamplesLevels += WifiManager.calculateSignalLevel(sample, 11) + "|";
            }

            String downloadFilteredSamples = "";
            for (Long sample : filteredDownloadSamples) {
                downloadFilteredSamples += sample + "|";
            }
            if (!downloadFilteredSamples.isEmpty()) {
                logObj.put("FilteredDownloadSamples", downloadFilteredSamples);
            }
            String uploadFilteredSamples = "";
            for (Long sample : filteredUploadSamples) {
                uploadFilteredSamples += sample + "|";
            }
            if (!uploadFilteredSamples.isEmpty()) {
                logObj.put("FilteredUploadSamples", uploadFilteredSamples);
            }

            if (!downloadUsedThreadSamples.isEmpty()) {
                logObj.put("DownloadUsedThreadSamples", downloadUsedThreadSamples);
            }
            if (!uploadUsedThreadSamples.isEmpty()) {
                logObj.put("UploadUsedThreadSamples", uploadUsedThreadSamples);
            }

            if (!preTestPingData.isEmpty()) {
                logObj.put("PreTestPingSamples", preTestPingData);
            }
            if (!downloadSamples.isEmpty()) {
                logObj.put("DownloadSamples2", downloadSamples);
            }
            if (!uploadSamples.isEmpty()) {
                logObj.put("UploadSamples2", uploadSamples);
            }
            if (!linkSpeedSamples.isEmpty()) {
                logObj.put("WifiLinkSpeedSamples", linkSpeedSamples);
            }
            if (!pingToRouterSamples.isEmpty()) {
                logObj.put("PingToRouterSamples", pingToRouterSamples);
            }
            if (!RSSISamples.isEmpty()) {
                logObj.put("WifiRSSISamples", RSSISamples);
            }
            if (!RSSISamplesLevels.isEmpty()) {
                logObj.put("WifiRSSISamplesLevels", RSSISamplesLevels);
            }
            if (testResult.getTestOptions() != null && testResult.getTestOptions().getJsonObject().length() > 0) {
                logObj.put("TestOptions", testResult.getTestOptions().getJsonObject());
            }
            String customerTag = ConfigManager.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty()) {
                logObj.put("CustomerTag", customerTag);
            }
            String customerId = ConfigManager.getInstance(context).getCustomerId();
            if (customerId != null && !customerId.isEmpty()) {
                logObj.put("CustomerID", customerId);
            }

            // DefaultSubId, DefaultDataSubId and PhoneCount are added only when SubscriptionHelper
            // returns a value.
            Integer subIdS = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
            if (subIdS != null) {
                logObj.put("DefaultSubId", subIdS);
            }
            subIdS = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
            if (subIdS != null) {
                logObj.put("DefaultDataSubId", subIdS);
            }

            subIdS = SubscriptionHelper.getInstance().getPhoneCount(context);
            if (subIdS != null) {
                logObj.put("PhoneCount", subIdS);
            }

            NetworkUtils.addClientName(context, logObj);

            logObj.put("MSISDN", ConfigManager.getInstance(context).getMsisdn());
            logObj.put("UserID", ConfigManager.getInstance(context).getUserId());
            logObj.put("BatteryLev", NetworkUtils.getBatteryLevel(context));
            logObj.put("AvailableRAM", NetworkUtils.getAvailableMemory(context));
            logObj.put("TestID", testResult.getTestUUID());
            logObj.put("Timestamp", testResult.getDate().getTime());
            logObj.put("Brand", Build.BRAND);
            logObj.put("Device", Build.DEVICE);
            logObj.put("Hardware", Build.HARDWARE);
            logObj.put("BuildId", Build.ID);
            logObj.put("ActiveConnection", activeConnection);
            logObj.put("DeviceInfo", devInfo);
            logObj.put("PackageName", packageName);
            logObj.put("TestResult", testData);
            logObj.put("UniqueID", uniqueID);
            // Joins a fixed SDK version text with the host app's version name.
            logObj.put("Version", "4.2.226|" + ProbeCommandsManager.getAppVersionName(context));
            logObj.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            if (os != null && !os.isEmpty()) {
                logObj.put("OS", os);
            }
        } catch (Exception e) {
            try {
                // Records the exception's message in the same object that is sent below.
                logObj.put("ERROR", e.getMessage());
            } catch (JSONException e1) {
                EDebug.l(e1);
            }
            EDebug.l(e);
        }
        sendToLogS(context, logObj);
    }

    /**
     * A custom logs URL from ConfigLoader overrides the default. Success means exactly HTTP 200;
     * it then broadcasts an ST_SENT state, with the JSON attached only for the test app. Any other
     * outcome stores the JSON as a 'logS' LogEntry in the database.
     */
    private void sendToLogS(Context context, JSONObject data) {
        String testUrl = AppSettings.getInstance(context).getLogsUrl();
        String url = ConfigLoader.getCustomLogsUrl(context);
        if (url != null) {
            testUrl = url;
        }

        // When the URL contains the fixed host fragment and AppSettings does not allow log
        // sending, the log is neither sent nor stored.
        if (testUrl.contains("telemetry.example") && !AppSettings.getInstance(context).isLogsSendingAllowed()) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return;
        }
        EDebug.l("SpeedTest::sendToLogS: " + testUrl);
        boolean sent = false;
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.toString());
            ApiClient apiClient = ApiClient.getInstance();

            sent = apiClient.service.postLogs(testUrl + "/logs", body).execute().code() == 200;
        } catch (Exception e) {
            EDebug.l("Error send logS : " + e);
        }

        if (sent) {
            EDebug.l("SpeedTest::sendToLogS:Success");
            Bundle bundle = new Bundle();
            bundle.putString("state", "ST_SENT");
            if (NetworkUtils.isProbeApiTestApp(context)) {
                bundle.putString("data", data.toString());
            }
            EventTracker.getInstance().track(context, EventTracker.EventType.LOG_S_SENT_RESULT);
            EventTracker.getInstance().track(context, LogCEvent.LogCEventType.SENT_LOG_S);
            NetworkUtils.sendStateBroadcast(context, bundle);
            return;
        }

        // sending failed: keep the result in the database for a later retry
        try {
            EDebug.l("! SpeedTest::sendToLogs:BACKUP! -> " + data.toString());
            // The Backup key records when sending failed, and it is written before the JSON is
            // serialised into the entry.
            data.put("Backup", System.currentTimeMillis());
            LogEntry entry = new LogEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.type = "logS";
            entry.data = data.toString();
            AppDatabase.getInstance(context).activeTimeDao().insert(new LogEntry[]{entry});
            EventTracker.getInstance().track(context, EventTracker.EventType.LOG_S_BACKUP_RESULT);
            EventTracker.getInstance().track(context, LogCEvent.LogCEventType.DB_LOG_S);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Sends stored log text with the same URL choice and permission check as sendToLogS(). Returns
     * true only for HTTP 200 and false on refusal or error, without touching the database itself.
     */
    public static boolean sendBackupToLogS(Context context, String data) {
        EDebug.l("SpeedTest:SendBackupToLogS - START");
        String testUrl = AppSettings.getInstance(context).getLogsUrl();
        String url = ConfigLoader.getCustomLogsUrl(context);
        if (url != null) {
            testUrl = url;
        }

        if (testUrl.contains("telemetry.example") && !AppSettings.getInstance(context).isLogsSendingAllowed()) {
            EDebug.l("SpeedTest::sendToLogS - permission denied");
            return false;
        }
        EDebug.l("SpeedTest::sendToLogS: " + testUrl);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
            ApiClient apiClient = ApiClient.getInstance();

            return apiClient.service.postLogs(testUrl + "/logs", body).execute().code() == 200;
        } catch (Exception e) {
            EDebug.l("Error send logS : " + e);
            return false;
        }
    }

    ////////////////////////////// UTILITY METHODS //////////////////////////////

    private void sendMessage(int what, Object obj) {
        // Wraps the code and payload in a Message for the main-thread handler; before start() has
        // created the handler, the message is dropped.
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        if (handler != null) handler.sendMessage(msg);
    }

    /**
     * Maps each code to one listener call, so payload types must match the code: Integer[] for 3,
     * Double[] for 10 and 11, SpeedTestResult for 8. A cast or listener exception is logged
     * instead of reaching the main looper. Codes 12 and 16 both call onFetchServerFailed() with
     * the code itself.
     */
    private void dispatchEvent(int what, Object data) {
        try {
            if (listener == null) return;

            String message = String.valueOf(data);

            switch (what) {
                case 1:
                    listener.onTestStarted();
                    break;

                case 2:
                    listener.onPingStarted();
                    break;

                case 3:
                    Integer[] values = (Integer[]) data;
                    listener.onPingFinished(values[0], values[1]);
                    break;

                case 4:
                    listener.onDownloadTestStarted();
                    break;

                case 9:
                    EDebug.l("SpeedTestState.TEST_INTERRUPTED -> " + message);
                    listener.onTestInterrupted(message);
                    break;

                case 12:
                case 16:
                    EDebug.l("SpeedTestState.FETCH_SERVER_ERROR -> " + message);
                    listener.onFetchServerFailed(what);
                    break;

                case 13:
                    listener.onFindingBestServerStarted();
                    break;

                case 5:
                    // The speed is parsed back from the text form of the Double payload.
                    double downloadSpeed = Double.parseDouble(message);
                    listener.onDownloadTestFinished(downloadSpeed);
                    break;

                case 6:
                    listener.onUploadTestStarted();
                    break;

                case 7:
                    double uploadSpeed = Double.parseDouble(message);
                    listener.onUploadTestFinished(uploadSpeed);
                    break;

                case 8:
                    SpeedTestResult speedTestResult = (SpeedTestResult) data;
                    listener.onTestFinished(speedTestResult);
                    break;

                case 14:
                    EDebug.l("SpeedTestState.TEST_FATAL_ERROR -> " + message);
                    listener.onTestFatalError(message);
                    break;

                case 15:
                    EDebug.l("SpeedTestState.TEST_WARNING -> " + message);
                    listener.onTestWarning(message);
                    break;

                case 10:
                    Double[] downloadVal = (Double[]) data;
                    int downloadProgress = downloadVal[0].intValue();
                    double downloadSpeed2 = NetworkUtils.roundDouble(downloadVal[1], 2);
                    // Caps progress at 100, because the download loop can compute slightly more on
                    // its last sample.
                    if (downloadProgress > 100) downloadProgress = 100;
                    listener.onDownloadTestProgress(downloadProgress, downloadSpeed2, downloadVal[2]);
                    break;

                case 11:
                    Double[] uploadVal = (Double[]) data;
                    int uploadProgress = uploadVal[0].intValue();
                    double uploadSpeed2 = NetworkUtils.roundDouble(uploadVal[1], 2);
                    if (uploadProgress > 100) uploadProgress = 100;
                    listener.onUploadTestProgress(uploadProgress, uploadSpeed2, uploadVal[2]);
                    break;
            }
        } catch (Throwable e) {
            EDebug.l(e);
        }
    }

    /**
     * Limits each step of the displayed speed to ±10% of the previous value; from 50 Mbps, a new
     * 60 becomes 55 and a new 40 becomes 45. With no previous value (0 or less) the new speed
     * passes through unchanged, which is how the first sample of each stage is shown.
     */
    private double clampSpeed(double currentSpeed, double newSpeed) {
        if (currentSpeed > 0) {
            double maxSpeed = currentSpeed * 1.10;
            if (newSpeed > maxSpeed) {
                return maxSpeed;
            }

            double minSpeed = currentSpeed * 0.9;
            if (newSpeed < minSpeed) {
                return minSpeed;
            }
        }
        return newSpeed;
    }
}
