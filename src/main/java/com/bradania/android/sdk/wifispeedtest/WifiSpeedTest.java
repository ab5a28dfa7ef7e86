package com.bradania.android.sdk.wifispeedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.transfer.ProbeHolder;
import com.bradania.android.sdk.job.GdprConsent;
import com.bradania.android.sdk.job.UpnpDeviceDiscovery;
import com.bradania.android.sdk.job.WifiUtils;
import com.bradania.android.sdk.Public.PingResult;
import com.bradania.android.sdk.model.DeviceDescription;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.probe2.ProbeCommands;
import com.bradania.android.sdk.probe2.ProbeCommandsManager;
import com.bradania.android.sdk.network.LatencyMeasurer;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;


public class WifiSpeedTest implements Runnable {
    private Handler handler;
    private Thread testThread, pingThread, trafficThread, wifiMonitorThread;
    private WifiSpeedTestListener listener;
    private Context contextRef;
    private SpeedTestResult lastResult;
    private double maxDataMb = -1;
    private int testDurationMs = 10000;
    private float lastSpeed = -1;
    private ArrayList<Long> wifiSamples;
    private ArrayList<Double> linkSpeedSamples, pingSamples;
    private ArrayList<Integer> rssiSamples;
    private ArrayList<Double[]> dumpSamples, trafficSamples;
    private boolean monitorRunning, pingRunning, trafficRunning;
    private final double unstableDeviationLimit = 15;
    private volatile boolean isStopped;

    public void setTestDurationMs(int durationSec) {
        // The argument is in seconds, with a floor of 4 s; for example, 10 becomes 10000 ms and 2
        // becomes 4000 ms.
        testDurationMs = (durationSec < 4) ? 4000 : durationSec * 1000;
    }

    public void setMaxDataMb(double maxMb) {
        // Zero or a negative value means no data cap (-1), which the progress step checks.
        maxDataMb = (maxMb <= 0) ? -1 : maxMb;
    }

    public void setListener(WifiSpeedTestListener listener) {
        this.listener = listener;
    }

    public void startTest(final Context context) {
        contextRef = context.getApplicationContext();
        // The handler uses the main looper, so every listener callback runs on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyListener(msg.what, msg.obj);
            }
        };
        // Once the thread has been created, later calls on the same instance only log and return.
        if (testThread != null) {
            EDebug.l("startAsync:testThread != null");
            return;
        }
        isStopped = false;
        lastResult = ProbeHolder.lastResult;
        // Only an internet result younger than 5 s counts. lastSpeed becomes the ceiling of the
        // faster direction; for example, 42.3 down and 10.1 up give 43. Otherwise it stays -1,
        // which disables the slow warning and the late-progress adjustment.
        if (lastResult != null && System.currentTimeMillis() - lastResult.getDate().getTime() < 5000) {
            lastSpeed = (float) Math.ceil(Math.max(lastResult.getDownloadSpeed().floatValue(), lastResult.getUploadSpeed().floatValue()));
        }
        testThread = new Thread(this);
        testThread.start();
    }

    @Override
    public void run() {
        // These lists are filled by the monitor, ping and traffic threads while the loop reads
        // them. They are ArrayLists without synchronization, so the counter getters copy them
        // before iterating.
        wifiSamples = new ArrayList<>();
        linkSpeedSamples = new ArrayList<>();
        pingSamples = new ArrayList<>();
        rssiSamples = new ArrayList<>();
        dumpSamples = new ArrayList<>();
        trafficSamples = new ArrayList<>();

        // Event codes handled by notifyListener: 1 started, 6 ping started, 7 ping finished, 2
        // progress, 3 finished, 5 fatal error, 4 interrupted, 8 warning.
        sendMessage(1, true);

        if (!NetworkUtils.isWifiConnected(contextRef)) {
            sendMessage(5, new WifiSpeedTestError(2));
            return;
        }

        try {
            Bundle bb = new Bundle();
            bb.putString("state", "WST_STARTED");
            NetworkUtils.sendStateBroadcast(contextRef, bb);

            // Get current wifi info
            WifiManager wifiManager = (WifiManager) contextRef.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            sendMessage(6, true);
            DhcpInfo pingDhcpInfo = wifiManager.getDhcpInfo();
            String serverHost = Formatter.formatIpAddress(pingDhcpInfo.gateway);

            int minPingToRouter = LatencyMeasurer.measureLatency(serverHost, 5, 3, 0.2);
            // A zero latency is reported as 1, so a measured value is never 0.
            if (minPingToRouter == 0) minPingToRouter = 1;

            EDebug.l("WifiSpeedTest:: Latency: " + minPingToRouter + " Host: " + serverHost);

            // Stop if requested
            if (isStopped) {
                sendMessage(4, new WifiSpeedTestError(4));
                return;
            }

            // Correct min ping with the router ping samples of a recent internet test
            SpeedTestResult lastResult = this.lastResult;
            // Only an internet result younger than 60 s that has a ping and router ping samples is
            // used. The minimum drops to the smallest sample, but then the integer average
            // replaces it whenever that average is below the internet ping. So the final value can
            // be higher than the minimum.
            if (lastResult != null && lastResult.getDate() != null && System.currentTimeMillis() - this.lastResult.getDate().getTime() < 60000 && this.lastResult.getPing() != null && !this.lastResult.getPingToRouterSamples().isEmpty()) {
                int mainPing = this.lastResult.getPing();
                ArrayList<Double> pingToRouterSamples = this.lastResult.getPingToRouterSamples();
                int minPingSum = 0;

                for (Double value : pingToRouterSamples) {
                    minPingToRouter = (int) Math.min(value, minPingToRouter);
                    // A compound assignment truncates to int at every step. For example, samples
                    // 2.6 and 2.6 sum to 4, not 5.
                    minPingSum += value;
                }
                // The isEmpty check above guarantees the divisor is nonzero.
                int minPingAvg = minPingSum / pingToRouterSamples.size();

                EDebug.l("PING DURING INTERNET TEST: " + mainPing + " | WIFI PING AVG: " + minPingAvg + " | WIFI MIN PING: " + minPingToRouter);
                if (minPingAvg < mainPing) {
                    minPingToRouter = minPingAvg;
                }
                if (minPingToRouter == 0)
                    minPingToRouter = 1;
                EDebug.l("FINAL PING: " + minPingToRouter);
            }

            sendMessage(7, minPingToRouter);

            // Stop if disconnected
            if (!NetworkUtils.isWifiConnected(contextRef)) {
                sendMessage(5, new WifiSpeedTestError(2));
                return;
            }

            Integer serverPort = 5000;
            Integer threadsCount = 3;
            // 65507 is 65535 minus the 20-byte IPv4 header and 8-byte UDP header, the largest
            // payload of a single IPv4 UDP datagram.
            Integer packetSize = 65507;

            EDebug.l("Device: " + Build.MANUFACTURER + " | Threads: " + threadsCount + " | PacketSize: " + packetSize + " | IP: " + serverHost);

            byte[] ipByte = new byte[4];
            DhcpInfo dhcpInfo = pingDhcpInfo;
            int serverHostInt = dhcpInfo.gateway;
            ipByte[0] = (byte) (serverHostInt & 0xFF);
            ipByte[1] = (byte) ((serverHostInt >> 8) & 0xFF);
            ipByte[2] = (byte) ((serverHostInt >> 16) & 0xFF);
            ipByte[3] = (byte) ((serverHostInt >> 24) & 0xFF);

            InetAddress serverHostAddr;
            try {
                // With exactly four bytes, getByAddress does no name lookup.
                serverHostAddr = InetAddress.getByAddress(ipByte);
            } catch (UnknownHostException e) {
                sendMessage(5, new WifiSpeedTestError(3, e.getMessage()));
                return;
            }

            if (isStopped) {
                sendMessage(4, new WifiSpeedTestError(4));
                return;
            }

            NetworkUtils.sendActiveTestBroadcast(contextRef, true);

            // Start link speed checker
            startWifiMonitorThread();

            // Start ping checker
            startPingThread();

            // Start traffic checker
            startTrafficThread();

            ArrayList<TransferThread> threads = new ArrayList<>();
            TransferThread transferThread;

            for (int i = 0; i < threadsCount; i++) {
                transferThread = new TransferThread(serverHostAddr, serverPort, packetSize);
                threads.add(transferThread);
                transferThread.start();
            }

            double mainSpeed = 0, mainSpeedForUI = 0;

            int progress = 0, prevLinkSpeed = 0, linkSpeed = 0, rssiSignalLevel = 0;
            long totalBytes = 0, totalBytesForUI = 0;
            long instantBytesPerSecond;
            ArrayList<Long> instantSamples = new ArrayList<>();
            boolean isFakedSpeed, isTrafficStatOk = false, isDumpFileOk = false;

            final long testStartTime = SystemClock.elapsedRealtime();
            final long finishTestTimeMS = SystemClock.elapsedRealtime() + testDurationMs;
            // Sampling starts 2 seconds after the test start; before that the data sources are evaluated
            final long samplingTimeMS = SystemClock.elapsedRealtime() + 2000;
            // Each loop tick sleeps 100 ms; the UI byte increment at line 439 assumes this tick
            // length.
            final int samplingMS = 100;
            long lastSamplingTime = testStartTime;

            while (true) {
                // Either the time runs out or progress reaches 100, which only the data cap can do
                // early.
                if (SystemClock.elapsedRealtime() > finishTestTimeMS || progress >= 100) {
                    stopWifiMonitorThread();
                    stopPingThread();
                    stopTrafficThread();

                    NetworkUtils.sendActiveTestBroadcast(contextRef, false);

                    for (TransferThread ts : threads)
                        ts.stopped = true;

                    // Instant samples exist only after warm-up, so a test that ended before any
                    // real sample reports fatal error 1.
                    if (instantSamples.isEmpty()) {
                        sendMessage(5, new WifiSpeedTestError(1));
                        break;
                    } else {

                        // A link speed of 0 means the monitor never produced a sample; it is
                        // reported as -1.
                        if (linkSpeed == 0) linkSpeed = -1;
                        // Frequency and RSSI come from the connection info read before the test,
                        // not from live values.
                        int frequency = connectionInfo.getFrequency();
                        int signalStrength = connectionInfo.getRssi();

                        EDebug.l("TEST:Speed: " + mainSpeed + " LinkSpeed: " + linkSpeed);

                        // Stop if disconnected
                        if (!NetworkUtils.isWifiConnected(contextRef)) {
                            sendMessage(5, new WifiSpeedTestError(2));
                            break;
                        }

                        ArrayList<Integer> signalLevelSamples = new ArrayList<>();
                        for (int samples : rssiSamples) {
                            // Eleven levels map each RSSI onto 0–10.
                            signalLevelSamples.add(WifiManager.calculateSignalLevel(samples, 11));
                        }
                        ArrayList<Long> procWifiSamples = new ArrayList<>();

                        // Same source priority as during sampling: TrafficStats first, then /proc,
                        // otherwise an empty list.
                        if (isTrafficStatOk) {
                            for (Double[] sample : trafficSamples) {
                                procWifiSamples.add(sample[1].longValue());
                            }
                        } else if (isDumpFileOk) {
                            for (Double[] dumpSample : dumpSamples) {
                                procWifiSamples.add(dumpSample[1].longValue());
                            }
                        }

                        // Send full data
                        WifiSpeedTestResult resultTest, resultUI;

                        // The log result carries the raw speed, the real bytes and the kbit/s
                        // instant samples. The UI result carries the displayed speed, the UI byte
                        // total and wifiSamples (displayed Mbit/s × 1000). Both divide bytes by
                        // 1024² to get MiB.
                        resultTest = new WifiSpeedTestResult(minPingToRouter, frequency, signalStrength, mainSpeed, linkSpeed, ((double) totalBytes / 1024.0 / 1024.0), instantSamples, procWifiSamples, linkSpeedSamples, pingSamples, rssiSamples, signalLevelSamples);
                        resultUI = new WifiSpeedTestResult(minPingToRouter, frequency, signalStrength, mainSpeedForUI, linkSpeed, ((double) totalBytesForUI / 1024.0 / 1024.0), wifiSamples, procWifiSamples, linkSpeedSamples, pingSamples, rssiSamples, signalLevelSamples);

                        final double linkSpeedPercentDeviation = NetworkUtils.percentDeviationWithoutFirst(linkSpeedSamples);
                        final double RSSISignalPercentDeviation = NetworkUtils.percentDeviationWithoutFirst(signalLevelSamples);

                        EDebug.l("=== linkSpeedPercentDeviation: " + NetworkUtils.roundDouble(linkSpeedPercentDeviation, 2) +
                                "% | RSSISignalPercentDeviation: " + NetworkUtils.roundDouble(RSSISignalPercentDeviation, 2) + "%");

                        // Warning 5 (unstable) is sent when the link speed is below the displayed
                        // speed, or when link speed or signal level varies by more than 15 %.
                        if (linkSpeed < mainSpeedForUI || linkSpeedPercentDeviation > unstableDeviationLimit || RSSISignalPercentDeviation > unstableDeviationLimit) {
                            EDebug.l("WARNING::UNSTABLE_WIFI linkSpeed < mainSpeedForUI -> " + linkSpeed + " < " + mainSpeedForUI);
                            EDebug.l("WARNING::UNSTABLE_WIFI linkSpeedPercentDeviation;RSSISignalPercentDeviation;UNSTABLE_DEVIATION_PERCENT_LIMIT -> " + linkSpeedPercentDeviation + "|" + RSSISignalPercentDeviation + "|" + unstableDeviationLimit);
                            unstableWarning = true;
                            sendMessage(8, new WifiSpeedTestError(5));
                        }

                        // (linkspeed 2 * less) > mainSpeedForUI
                        if (mainSpeedForUI < (linkSpeed * 0.5)) {
                            congestedWarning = true;
                            sendMessage(8, new WifiSpeedTestError(7));
                        }

                        // 80%
                        if (lastSpeed != -1 && (lastSpeed >= (mainSpeedForUI * 0.8) || lastSpeed >= (linkSpeed * 0.5))) {
                            slowWarning = true;
                            sendMessage(8, new WifiSpeedTestError(6));
                        }

                        // Send result
                        sendMessage(3, resultUI);

                        // Send full result to the log server
                        prepareDataForLogW(contextRef, resultTest, 0);
                    }
                    break;
                } else if (isStopped) {
                    // Stop others Threads
                    stopWifiMonitorThread();
                    stopPingThread();
                    stopTrafficThread();

                    NetworkUtils.sendActiveTestBroadcast(contextRef, false);

                    for (TransferThread ts : threads)
                        ts.stopped = true;

                    sendMessage(4, new WifiSpeedTestError(4));
                    break;
                }

                // Wait for next sampling...
                NetworkUtils.sleep(samplingMS);

                if (!linkSpeedSamples.isEmpty()) {
                    linkSpeed = linkSpeedSamples.get(linkSpeedSamples.size() - 1).intValue();
                    if (prevLinkSpeed == 0)
                        prevLinkSpeed = linkSpeed;
                }

                // For the first 2 s no speed is sampled. Each tick instead re-decides whether the
                // /proc and TrafficStats counters are usable: their mean must be nonzero and below
                // the current link speed. Only the verdict from the last warm-up tick stays in
                // force for the rest of the test.
                if (samplingTimeMS > SystemClock.elapsedRealtime()) {
                    if (!dumpSamples.isEmpty()) {
                        Double dumpFileAverage = getDumpAverageSpeed();
                        isDumpFileOk = (dumpFileAverage != 0.0) && (dumpFileAverage < linkSpeed);
                        EDebug.l("! isDumpDevFileOk -> " + isDumpFileOk + " (" + dumpFileAverage + "|" + linkSpeed + ")");
                    }

                    if (!trafficSamples.isEmpty()) {
                        Double trafficStateAverage = getTrafficAverageSpeed();
                        isTrafficStatOk = (trafficStateAverage != 0.0) && (trafficStateAverage < linkSpeed);
                        EDebug.l("! isTrafficStatOk -> " + isTrafficStatOk + " (" + trafficStateAverage + "|" + linkSpeed + ")");
                    }
                    // Skipping here leaves totalBytes at 0 and lastSamplingTime at testStartTime.
                    // The first real instant sample therefore spans the whole warm-up, about 2 s,
                    // rather than one 100 ms tick.
                    continue;
                }

                long currentTimeOnSampling = SystemClock.elapsedRealtime();
                long transferredBytesOnSampling = 0;

                for (TransferThread ts : threads)
                    transferredBytesOnSampling += ts.transferredBytes;

                // Avg speed
                long timeDelta = currentTimeOnSampling - testStartTime;
                // This is the cumulative speed in bits per ms since the test start, warm-up
                // included. For example, 25,000,000 bytes over 2000 ms gives 100,000, and the
                // ÷1000 at the smoothing step turns that into 100 Mbit/s.
                long avgSpeed = 8 * transferredBytesOnSampling / timeDelta; // bits/ms

                long netByteDelta = transferredBytesOnSampling - totalBytes;
                long netTimeDelta = currentTimeOnSampling - lastSamplingTime;

                // Despite the name, this is 8 × bytes ÷ ms, which is bits per ms (kbit/s). For
                // example, 1,250,000 bytes in 100 ms gives 100,000, which is 100 Mbit/s after the
                // ÷1000 below.
                instantBytesPerSecond = (8 * netByteDelta / netTimeDelta);
                instantSamples.add(instantBytesPerSecond);

                long sum = 0;
                for (int i = 0; i < instantSamples.size(); i++) {
                    sum = sum + instantSamples.get(i);
                }
                // The mean of all instant samples since warm-up; the higher of this and the
                // cumulative speed is then smoothed.
                long avg = sum / instantSamples.size();

                // Use the highest speed
                mainSpeed = smoothSpeed(mainSpeed, (avgSpeed > avg ? avgSpeed : avg) / 1000d);

                // A counter source accepted during warm-up replaces the packet-based figure
                // outright, so the smoothing just applied has no effect on mainSpeed in that case.
                // The byte total also switches to that counter's total.
                if (isTrafficStatOk) {
                    transferredBytesOnSampling = getTrafficTotalBytes();
                    mainSpeed = getTrafficAverageSpeed();
                    EDebug.l("=== Use numbers from TrafficStat object");
                } else if (isDumpFileOk) {
                    transferredBytesOnSampling = getDumpTotalBytes();
                    mainSpeed = getDumpAverageSpeed();
                    EDebug.l("=== Use numbers from DUMP file");
                } else {
                    EDebug.l("=== Calculating based on transferred packets");
                }

                // Calculate progress
                int maxTestTime = testDurationMs;
                // Progress is based on time, warm-up included. For example, 5000 ms of a 10,000 ms
                // test gives 50.
                progress = (int) (timeDelta * 100 / maxTestTime);
                // Progress is also driven by a data cap, whichever is further along. The division
                // here is on longs, so receivedMb counts whole MiB only; 6,000,000 bytes gives 5.
                // With maxDataMb 20 and 10 MiB received, progressByData is 50.
                if (maxDataMb != -1) {
                    double receivedMb = transferredBytesOnSampling / 1024 / 1024;
                    int progressByData = (int) (100 * receivedMb / maxDataMb);
                    progress = Math.max(progressByData, progress);
                }
                EDebug.l("REAL: " + progress + "% -> " + mainSpeed + " Mb/s (Total Mb:" + (transferredBytesOnSampling / 1024d / 1024d) + ")");

                if (!rssiSamples.isEmpty() && rssiSamples.size() > 1)
                    rssiSignalLevel = WifiManager.calculateSignalLevel(rssiSamples.get(rssiSamples.size() - 1), 11);

                // Past 70 % progress, if a recent internet test was faster than this Wi‑Fi
                // measurement, the displayed speed ramps toward the internet speed. For example,
                // lastSpeed 80 at progress 75 shows 60 when 50 was measured, but shows the
                // measured 65 when 65 was measured. Warning 5 is sent on every tick while this
                // holds.
                if (progress > 70 && (lastSpeed != -1 && lastSpeed > mainSpeed)) {
                    EDebug.l("#2 - Internet speed > wifi speed AND progress > 70");
                    unstableWarning = true;
                    sendMessage(8, new WifiSpeedTestError(5));
                    mainSpeedForUI = lastSpeed * progress / 100.0F;

                    if (mainSpeedForUI > mainSpeed) {
                        isFakedSpeed = true;
                    } else {
                        mainSpeedForUI = mainSpeed;
                        isFakedSpeed = false;
                    }
                } else {
                    mainSpeedForUI = mainSpeed;
                    isFakedSpeed = false;
                }

                // Past 30 % progress, the displayed speed is kept just below the link speed by
                // subtracting a random fraction in [0, 1). For example, a link speed of 144 shows
                // something between 143.0 and 144.0.
                if (progress > 30 && linkSpeed > 0 && mainSpeedForUI > linkSpeed) {

                        EDebug.l("#3 mainSpeedForUI > linkSpeed -> " + mainSpeedForUI + " > " + linkSpeed);
                        unstableWarning = true;
                        sendMessage(8, new WifiSpeedTestError(5));
                        mainSpeedForUI = linkSpeed - Math.random();
                        isFakedSpeed = true;
                }

                // When the speed is adjusted for display, the UI byte total grows by what that
                // speed would carry in one 100 ms tick. For example, 80 Mbit/s gives 80 / 8 ×
                // 1,048,576 = 10,485,760 bytes/s, which adds 1,048,576 per tick. The cast to long
                // happens before the × samplingMS / 1000.
                if (isFakedSpeed) {
                    EDebug.l("SPEED FAKED...");
                    totalBytesForUI += (long) (mainSpeedForUI / 8.0 * 1024.0 * 1024.0) * samplingMS / 1000L;
                } else if (isTrafficStatOk) {
                    totalBytesForUI = getTrafficTotalBytes();
                } else if (isDumpFileOk) {
                    totalBytesForUI = getDumpTotalBytes();
                } else {
                    totalBytesForUI += netByteDelta;
                }

                // Add sample
                wifiSamples.add((long) (mainSpeedForUI * 1000));


                // Logging...
                double receivedMbTextUI = (double) totalBytesForUI / 1024d / 1024d;
                EDebug.l("UI: " + progress + "% -> " + mainSpeedForUI + " Mb/s (Total Mb:" + (receivedMbTextUI) + ")");
                EDebug.l("-----------------------");

                // Broadcast results to UI
                sendMessage(2, new Double[]{(double) progress, mainSpeedForUI, receivedMbTextUI});

                // Saved for the next tick's byte and time deltas.
                prevLinkSpeed = linkSpeed;
                totalBytes = transferredBytesOnSampling;
                lastSamplingTime = currentTimeOnSampling;
            }
        } catch (Throwable e) {
            stopWifiMonitorThread();
            stopPingThread();
            NetworkUtils.sendActiveTestBroadcast(contextRef, false);

            // Any Throwable in the test becomes fatal error 3 carrying its message.
            sendMessage(5, new WifiSpeedTestError(3, e.getMessage()));
            EDebug.l(e);
        } finally {
            // Every exit after the WST_STARTED broadcast, early returns included, also sends
            // WST_FINISHED. The return at line 127 comes before WST_STARTED and sends neither.
            Bundle bb1 = new Bundle();
            bb1.putString("state", "WST_FINISHED");
            NetworkUtils.sendStateBroadcast(contextRef, bb1);
        }
    }

    /**
     * Each sample is {byte delta, kbit/s}. The mean ÷ 1000 gives Mbit/s, comparable with the link
     * speed. The copy iterates a snapshot rather than the list the traffic thread keeps appending
     * to.
     */
    private Double getDumpAverageSpeed() {
        double total = 0;
        if (dumpSamples.isEmpty()) return (double) 0;
        ArrayList<Double[]> localListDump = new ArrayList<>(dumpSamples);
        for (Double[] it : localListDump) {
            total += it[1];
        }
        return total / localListDump.size() / 1000;
    }

    /**
     * The sum of the byte deltas is the bytes counted since the traffic thread started, not only
     * the test's own transfer.
     */
    private long getDumpTotalBytes() {
        long total = 0;
        if (dumpSamples.isEmpty()) return 0;
        ArrayList<Double[]> localListDump = new ArrayList<>(dumpSamples);
        for (Double[] it : localListDump)
            total += it[0];
        return total;
    }

    /**
     * Same units and snapshot as getDumpAverageSpeed, but from the device-wide TrafficStats
     * samples.
     */
    private Double getTrafficAverageSpeed() {
        double total = 0;
        if (trafficSamples.isEmpty()) return (double) 0;
        ArrayList<Double[]> localListTraffic = new ArrayList<>(trafficSamples);
        for (Double[] it : localListTraffic) {
            total += it[1];
        }
        return total / localListTraffic.size() / 1000;
    }

    private long getTrafficTotalBytes() {
        long total = 0;
        if (trafficSamples.isEmpty()) return 0;
        ArrayList<Double[]> localListTraffic = new ArrayList<>(trafficSamples);
        for (Double[] it : localListTraffic)
            total += it[0];
        return total;
    }

    private boolean isNetFileAvailable() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/dev")));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("wlan0"))
                    return true;

            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return false;
    }


    /**
     * Every 500 ms this appends {deltaBytes, kbit/s} samples from /proc/net/dev (when wlan0 is
     * listed) and from TrafficStats. The main loop chooses between them during warm-up.
     */
    private void startTrafficThread() {
        final boolean netFileAvailable = isNetFileAvailable();
        if (!netFileAvailable)
            EDebug.l("!!! isNetFileAvailable == false");
        trafficThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    trafficRunning = true;
                    long prevNetFileBytes = 0;

                    long startTrafficTime = System.currentTimeMillis();
                    long endTrafficTime = startTrafficTime + testDurationMs * 1000;

                    long currentTime, prevTime = SystemClock.elapsedRealtime();
                    long prevTotalBytes, currentTotalBytes, deltaBytes;
                    double speed;
                    long netFileBytes;



                    if (netFileAvailable) {
                        BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/dev")));
                        String line;
                        while ((line = br.readLine()) != null) {

                            line = line.trim();
                            if (line.startsWith("wlan0")) {
                                String[] columns = line.replaceAll("\\s{2,}", " ").trim().split(" ");
                                // In the usual /proc/net/dev layout, "wlan0:" is followed by 8
                                // receive fields and then the transmit byte count. After runs of
                                // spaces are collapsed, index 9 is therefore the bytes wlan0 has
                                // sent. That value is the baseline for the deltas below.
                                prevNetFileBytes = Long.parseLong(columns[9]);
                                break;
                            }
                        }
                    }


                    // TrafficStats totals cover receive plus transmit on all interfaces for the
                    // whole device, so other apps' traffic is counted too.
                    prevTotalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();

                    while (trafficRunning && System.currentTimeMillis() < endTrafficTime) {

                        // stopTrafficThread interrupts this sleep, and the InterruptedException
                        // ends the thread.
                        Thread.sleep(500);

                        currentTime = SystemClock.elapsedRealtime();

                        if (netFileAvailable) {
                            BufferedReader br = new BufferedReader(new FileReader(new File("/proc/net/dev")));
                            String line;
                            while ((line = br.readLine()) != null) {
                                line = line.trim();
                                if (line.startsWith("wlan0")) {
                                    // This must parse the same column as the baseline above;
                                    // otherwise the first delta mixes two different counters.
                                    String[] columns = line.replaceAll("\\s{2,}", " ").trim().split(" ");
                                    netFileBytes = Long.parseLong(columns[9]);
                                    deltaBytes = netFileBytes - prevNetFileBytes;
                                    // Bytes × 8 ÷ ms gives kbit/s. For example, 6,250,000 bytes in
                                    // 500 ms gives 100,000, which the averaging getters divide by
                                    // 1000 to get 100 Mbit/s.
                                    speed = deltaBytes * 8.0 / (currentTime - prevTime);
                                    dumpSamples.add(new Double[]{(double) deltaBytes, speed});
                                    EDebug.l("DUMP sample -> time: " + currentTime + " | bytes: " + deltaBytes + " | speed: " + speed);
                                    prevNetFileBytes = netFileBytes;
                                    break;
                                }
                            }
                        }


                        currentTotalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                        deltaBytes = currentTotalBytes - prevTotalBytes;
                        speed = 8.0 * deltaBytes / (currentTime - prevTime);

                        trafficSamples.add(new Double[]{(double) deltaBytes, speed});
                        EDebug.l("TrafficStat sample -> time: " + currentTime + " | bytes: " + deltaBytes + " | speed: " + speed);

                        prevTotalBytes = currentTotalBytes;
                        prevTime = currentTime;

                    }
                } catch (InterruptedException e) {
                    EDebug.l(e);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
        trafficThread.start();
    }

    /**
     * Runs the system ping against the gateway for the whole test and collects each reply's time=…
     * value into pingSamples.
     */
    private void startPingThread() {
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pingRunning = true;
                // The ping deadline (-w) is the test length plus 2 s, in whole seconds; for
                // example, 10,000 ms gives 12.
                int pingThreadTestDuration = (testDurationMs + 2000) / 1000;

                WifiManager wifiManager = (WifiManager) contextRef.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String hostIP = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
                try {
                    String cmd = "ping -i 1 -n -s 32 -t 128 -w "+pingThreadTestDuration+" -W 10 -v " + hostIP;
                    EDebug.l("WifiSpeedTest:startPingThread: %s", cmd);

                    Process pProcess = Runtime.getRuntime().exec(cmd);
                    EDebug.l("Ping process after exec() | " + pProcess.toString());

                    long startPingThreadTime = System.currentTimeMillis();
                    long endPingThreadTime = startPingThreadTime + pingThreadTestDuration * 1000;

                    BufferedReader buf = new BufferedReader(new InputStreamReader(pProcess.getInputStream()));
                    EDebug.l("Ping process after process.getInputStream()");
                    String str;

                    // The loop ends on end of output, on the deadline, or when pingRunning is
                    // cleared. readLine blocks, and interrupt does not unblock a stream read, so a
                    // stop takes effect only after the next output line.
                    while ((str = buf.readLine()) != null && System.currentTimeMillis() < endPingThreadTime && pingRunning) {
                        try {
                            if (str.isEmpty()) {
                                continue;
                            }
                            if (str.contains("statistics")) {
                                continue;
                            }
                            if (str.contains("min/avg/max/mdev")) {
                                continue;
                            }
                            if (str.contains("bytes of data.")) {
                                continue;
                            }
                            if (str.contains(" packets transmitted, ")) {
                                continue;
                            }
                            if (!str.contains("time=")) {
                                continue;
                            }

                            int start, end;
                            start = str.lastIndexOf("time=");
                            end = str.lastIndexOf("ms");


                            if (start >= 0 && end >= 0) {
                                start += 5;
                                // For "... time=2.31 ms" the substring is "2.31 ", and
                                // Double.valueOf ignores the trailing space.
                                String timeMS = str.substring(start, end);
                                pingSamples.add(Double.valueOf(timeMS));
                            }
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    pingRunning = false;
                }
            }
        });

        pingThread.start();
    }

    /**
     * Once a second this appends the link speed (when not null) and the RSSI. An interrupt during
     * the sleep lands in the catch and ends the thread.
     */
    private void startWifiMonitorThread() {
        wifiMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    monitorRunning = true;
                    WifiManager wifiManager = (WifiManager) contextRef.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    while (monitorRunning) {
                        // Set link speed
                        Integer linkSpeed = ProbeCommands.getWifiLinkSpeed(contextRef);
                        if (linkSpeed != null) {
                            linkSpeedSamples.add(linkSpeed.doubleValue());
                        }
                        // Set RSSI
                        WifiInfo wifiInfoRSSI = wifiManager.getConnectionInfo();
                        int rssi = wifiInfoRSSI.getRssi();
                        rssiSamples.add(rssi);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
        wifiMonitorThread.start();
    }

    private void stopPingThread() {
        pingRunning = false;
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }

    private void stopTrafficThread() {
        trafficRunning = false;
        if (trafficThread != null) {
            trafficThread.interrupt();
        }
    }


    private void stopWifiMonitorThread() {
        monitorRunning = false;
        if (wifiMonitorThread != null) {
            wifiMonitorThread.interrupt();
        }
    }

    /**
     * Messages sent before startTest creates the handler are dropped.
     */
    private void sendMessage(int event, Object sender) {
        Message msg = new Message();
        msg.what = event;
        msg.obj = sender;
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * This only sets a flag. The main loop reacts within one 100 ms tick, and during the router
     * latency measurement the flag is checked only afterwards.
     */
    public void stopTest() {
        EDebug.l("!!! WifiSpeedTest::stopTest()");
        isStopped = true;
    }

    /**
     * This posts an already serialized JSON payload to url + "/logw". It returns true only for
     * HTTP 200; any exception returns false.
     */
    public static boolean uploadBackupLog(Context contextRef, String data) {
        EDebug.l("WifiSpeedTest:sendBackupToLogW - START");

        boolean result = false;
        HttpURLConnection urlConnection = null;

        try {
            String url = AppSettings.getInstance(contextRef).getLogUrl();
            String urlFromConfig = ConfigLoader.getCustomLogUrl(contextRef);
            if (urlFromConfig != null)
                url = urlFromConfig;

            // The isLogAllowed check applies only when the URL points at the default collector
            // host; a custom URL from config is posted to without it.
            if (url.contains("collector.vendor.example"))
                if (!AppSettings.getInstance(contextRef).isLogAllowed()) {
                    EDebug.l("WifiSpeedTest::sendBackupToLogW - permission denied");
                    return false;
                }

            EDebug.l("WifiSpeedTest:sendBackupToLogW: URL -> " + url + "/logw");

            URL urlObj = new URL(url + "/logw");
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            // Undo doubled escapes of unicode sequences
            data = data.replace("\\\\u","\\u");

            // writeBytes keeps only the low 8 bits of each char, so the payload arrives intact
            // only if it is pure ASCII.
            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(data);
            printout.flush();
            printout.close();

            int responseCode = urlConnection.getResponseCode();
            EDebug.l("WifiSpeedTest:sendBackupToLogW:Response:" + responseCode);
            if (responseCode == 200)
                result = true;
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }

    /**
     * This is attempt number currentAttempt; it recurses with no delay until HTTP 200 or attempt
     * 3, so at most four POSTs are made. Only when attempt 3 also fails is the payload stored in
     * the local database with a Backup timestamp. A permission refusal returns at once, with no
     * retry and no backup.
     */
    private void sendBackupToLogW(final Context contextRef, JSONObject data, final int currentAttempt) {

        int responseCode = -1;
        HttpURLConnection urlConnection = null;

        try {
            // Retry is rewritten on each attempt, so the server and the stored backup see the
            // attempt number of the last try.
            data.put("Retry", String.valueOf(currentAttempt));
            data = NetworkUtils.escapeJsonStrings(data);

            String url = AppSettings.getInstance(contextRef).getLogUrl();
            String urlFromConfig = ConfigLoader.getCustomLogUrl(contextRef);
            if (urlFromConfig != null)
                url = urlFromConfig;

            if (url.contains("collector.vendor.example"))
                if (!AppSettings.getInstance(contextRef).isLogAllowed()) {
                    EDebug.l("WifiSpeedTest::sendToLogW - permission denied");
                    return;
                }

            EDebug.l("WifiSpeedTest:sendToLogW: URL -> " + url + "/logw");

            URL urlObj = new URL(url + "/logw");
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            // Undo doubled escapes of unicode sequences
            String stringData = data.toString();
            stringData = stringData.replace("\\\\u","\\u");

            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(stringData);
            printout.flush();
            printout.close();

            responseCode = urlConnection.getResponseCode();
            EDebug.l("WifiSpeedTest:sendToLogW:Response:" + urlConnection.getResponseMessage());
            EDebug.l("WifiSpeedTest:sendToLogW:Retry:" + currentAttempt + ":" + responseCode);
        } catch (Exception e) {
            EDebug.l(e, "WifiSpeedTest:sendToLogW: %d", currentAttempt);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        if (responseCode == 200)
            EventTracker.getInstance().track(contextRef, EventTracker.EventType.LOG_W_SENT_RESULT);

        if (responseCode == 200 || currentAttempt >= 3) {
            if (responseCode != 200 && currentAttempt == 3) {
                try {
                    String backupData = data.toString();
                    EDebug.l("! WifiSpeedTest::sendToLogW:BACKUP\u0021 -> " + backupData);

                    data.put("Backup", System.currentTimeMillis());

                    // Save the log to the database
                    LogEntry log = new LogEntry();
                    log.timestamp = System.currentTimeMillis();
                    log.type = "logW";
                    log.data = data.toString();
                    AppDatabase db = AppDatabase.getInstance(contextRef);
                    db.activeTimeDao().insert(new LogEntry[]{log});
                    EventTracker.getInstance().track(contextRef, EventTracker.EventType.LOG_W_BACKUP_RESULT);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
            return;
        }

        int nextAttempt = currentAttempt + 1;
        EDebug.l("WifiSpeedTest:sendToLogW:Retry:" + nextAttempt + ":" + responseCode);
        sendBackupToLogW(contextRef, data, nextAttempt);
    }

    /**
     * This runs on the test thread after the result has already reached the listener. It can block
     * for up to 8 s on location, then on the gateway ping, up to 10 s on the Wi‑Fi scan, and on
     * the UPnP join. Any exception is recorded under "ERROR" and the partial data is still sent.
     */
    private void prepareDataForLogW(Context context, WifiSpeedTestResult result, int currentAttempt) {
        String procWifiSamples = "";
        EDebug.l("WifiSpeedTest:prepareDataForLogW - START");

        JSONObject data = new JSONObject();
        Location location = null;
        String countryCode = null;
        String OS = "";
        String BSSID = "";
        String SSID = "";
        String packets = "";
        String pings = "";
        String routerName = "";
        String routerDFN = null, routerDN = null, routerDNum = null, routerMan = null;
        String neighbourWifisStr = "";
        String networkType = "";
        String cityName = "";
        String userNetworkStr = "";
        String capabilities = "";
        int RSSISignal = 0;

        try {
            location = LocationUtils.requestSyncOneTimeLocation(context, 8000);
            OS = NetworkUtils.getOsVersion();
            countryCode = LocationUtils.getCountryCode(context, location);

            cityName = LocationUtils.getCityName(context, location, true);

            // Collect Router data / Neighbour wifi networks
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            String hostIP = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
            PingResult pingResult = ProbeCommands.pingWithAddress(hostIP, InetAddress.getByName(hostIP), 3, 5000, 5000, 300.0, 128, 56, true, false);

            pings = pingResult.array.toString().replace("[", "").replace("]", "").replace(", ", ",");

            SSID = WifiUtils.stripQuotes(connectionInfo.getSSID());
            SSID = NetworkUtils.escapeUnicode(SSID);
            BSSID = ProbeCommands.getDeviceInfo(context);

            // A one-element array lets the anonymous receiver signal completion. The loop polls
            // once a second and gives up after 10 s, then reads whatever scan results exist.
            boolean[] status = {false};
            BroadcastReceiver scanResults = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    status[0] = true;
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(scanResults, intentFilter);
            wifiManager.startScan();

            long waitMS = System.currentTimeMillis() + 10000;

            while (!status[0] && System.currentTimeMillis() < waitMS) {
                NetworkUtils.sleep(1000);
                EDebug.l("WifiSpeedTest::Scanning Wifi networks...");
            }

            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that case is logged and ignored.
            try {
                context.unregisterReceiver(scanResults);
            } catch (IllegalArgumentException e) {
                EDebug.l(e);
            }

            HashMap<String, ScanResult> wifiNetworkList = new HashMap<>();
            // Keying by BSSID collapses duplicate entries, and the last one wins.
            for (ScanResult result0 : wifiManager.getScanResults()) {
                wifiNetworkList.put(result0.BSSID, result0);
            }

            // The connected network is removed so that only neighbours are counted. If the scan
            // does not contain its BSSID, the method returns before sending, and no log is posted
            // at all for this test.
            String ourBSSID = WifiUtils.stripQuotes(wifiManager.getConnectionInfo().getBSSID());
            if (wifiNetworkList.containsKey(ourBSSID)) {
                ScanResult userNetwork = wifiNetworkList.get(ourBSSID);
                wifiNetworkList.remove(ourBSSID);

                int userNetworkFrequency = WifiUtils.getFrequency(userNetwork);
                int userNetworkLinkSpeed = WifiUtils.getLinkSpeed(userNetwork);
                RSSISignal = wifiManager.getConnectionInfo().getRssi();
                userNetworkStr = userNetworkLinkSpeed + ":" + userNetworkFrequency;
                capabilities = userNetwork.capabilities;
            } else {
                EDebug.l("@ wifiNetworkList does not contain our BSSID");
                return;
            }

            HashMap<String, Integer> neighbourWifis = new HashMap<>();

            // Sum all neighbours, except our wifi network
            for (ScanResult scanResult : wifiNetworkList.values()) {
                int FREQ = WifiUtils.getFrequency(scanResult);
                String key = WifiUtils.getLinkSpeed(scanResult) + ":" + FREQ;

                if (neighbourWifis.containsKey(key)) {
                    neighbourWifis.put(key, neighbourWifis.get(key) + 1);
                } else {
                    neighbourWifis.put(key, 1);
                }
            }

            for (String key : neighbourWifis.keySet()) {
                neighbourWifisStr += key + ":" + neighbourWifis.get(key) + ";";
            }

            if (!neighbourWifisStr.isEmpty())
                neighbourWifisStr = neighbourWifisStr.substring(0, neighbourWifisStr.length() - 1);

            packets = pingResult.packetsTransmitted + ":" + pingResult.packetsReceived;

            // Router info
            String error = "";

            try {
                UpnpDeviceDiscovery upnpDeviceDiscovery = new UpnpDeviceDiscovery(context);
                upnpDeviceDiscovery.start();
                // join has no timeout, so this waits for discovery to finish however long it
                // takes.
                upnpDeviceDiscovery.join();

                if (!upnpDeviceDiscovery.getErrorLog().isEmpty())
                    error += "|" + "ERROR=" + upnpDeviceDiscovery.getErrorLog();

                if (upnpDeviceDiscovery.getDevices().isEmpty())
                    error += "|" + "ERROR=Devices not found";
                else {
                    DeviceDescription deviceDescription = upnpDeviceDiscovery.findDeviceForNetwork(context);
                    if (deviceDescription != null) {
                        routerDFN = deviceDescription.getFriendlyName();
                        routerDN = deviceDescription.getModelName();
                        routerDNum = deviceDescription.getModelNumber();
                        routerMan = deviceDescription.getManufacturer();
                    }
                }
            } catch (Throwable e) {
                error += "|" + "ERROR=" + e.getMessage();
                EDebug.l(e);
            }



            TelephonyManager telephonyManager = SubscriptionHelper.getInstance().getTelephonyManager(context);
            String packageName = context.getPackageName();

            // NETWORK TYPE:
            networkType = NetworkUtils.getNetworkType(context, telephonyManager);

            Boolean isCharging = NetworkUtils.isCharging(context);
            if (isCharging != null) {
                data.put("Charging", isCharging ? 1 : 0);
            }

            if (location != null) {

                data.put("Lat", location.getLatitude());
                data.put("Lon", location.getLongitude());
                data.put("Acc", location.getAccuracy());
                data.put("Provider", location.getProvider());
            }

            if (countryCode != null && !countryCode.isEmpty())
                data.put("CountryCode", countryCode);
            if (cityName != null && !cityName.isEmpty())
                data.put("CityName", cityName);
            if (OS != null && !OS.isEmpty()) {
                data.put("OS", OS);
            }
            if (BSSID != null && !BSSID.isEmpty())
                data.put("BSSID", BSSID);
            if (SSID != null && !SSID.isEmpty())
                data.put("SSID", SSID);
            if (packets != null && !packets.isEmpty())
                data.put("Packets", packets);
            if (pings != null && !pings.isEmpty())
                data.put("Pings", pings);

            if (routerDFN != null && !routerDFN.isEmpty())
                routerName += "|FriendlyName=" + routerDFN;
            if (routerMan != null && !routerMan.isEmpty())
                routerName += "|Manufacturer=" + routerMan;
            if (routerDN != null && !routerDN.isEmpty())
                routerName += "|ModelName=" + routerDN;
            if (routerDNum != null && !routerDNum.isEmpty())
                routerName += "|ModelNumber=" + routerDNum;
            if (error != null && !error.isEmpty())
                routerName += error;

            if (routerName != null && !routerName.isEmpty())
                data.put("Router", routerName);
            if (neighbourWifisStr != null && !neighbourWifisStr.isEmpty())
                data.put("NeighbourWifis", neighbourWifisStr);
            if (capabilities != null && !capabilities.isEmpty())
                data.put("UserNetworkAuth", capabilities);
            if (userNetworkStr != null && !userNetworkStr.isEmpty())
                data.put("UserNetworkStr", userNetworkStr);

            data.put("WifiSignalLevel", RSSISignal);
            data.put("LinkSpeed", result.getLinkSpeed());



            // UniqueID is "NONE" whenever GdprConsent counts the country as a GDPR country, even
            // when countryCode is null. Otherwise the configured unique id is used.
            String uniqueID = "NONE";
            if (!GdprConsent.isGdprCountry(context, countryCode))
                uniqueID = ConfigManager.getInstance(context).getUniqueId();

            String testResult = "";
            testResult += "frequency=" + result.getFrequency();
            testResult += "|signalStrength=" + result.getSignalStrength();
            testResult += "|routerLatency=" + result.getRouterLatency();
            testResult += "|transferredMb=" + NetworkUtils.roundDouble(result.getTransferredMb(), 5);
            testResult += "|speed=" + NetworkUtils.roundDouble(result.getSpeed(), 5);


            String wifiSamples2 = "";
            String linkSpeedSamples2 = "";
            String pingSamples2 = "";
            String RSSISamples2 = "";
            String RSSISamplesLevels2 = "";

            // Each value is followed by '|', including the last one.
            for (Long wifiSample : result.getWifiSamples()) {
                wifiSamples2 += wifiSample + "|";
            }

            for (Double linkSpeedSample : result.getLinkSpeedSamples()) {
                linkSpeedSamples2 += linkSpeedSample + "|";
            }

            for (Double pingSample : result.getPingToRouterSamples()) {
                pingSamples2 += pingSample + "|";
            }

            for (Integer samples : result.getRSSISamples()) {
                RSSISamples2 += samples + "|";
            }

            for (Integer samples2 : result.getSignalLevelSamples()) {
                RSSISamplesLevels2 += samples2 + "|";
            }

            for (Long procWifiSample : result.getProcWifiSamples()) {
                procWifiSamples += procWifiSample + "|";
            }

            if (!wifiSamples2.isEmpty())
                data.put("WifiSamples2", wifiSamples2);
            if (!procWifiSamples.isEmpty())
                data.put("ProcWifiSamples2", procWifiSamples);
            if (!linkSpeedSamples2.isEmpty())
                data.put("LinkSpeedSamples", linkSpeedSamples2);
            if (!pingSamples2.isEmpty())
                data.put("PingSamples", pingSamples2);
            if (!RSSISamples2.isEmpty())
                data.put("RSSISamples", RSSISamples2);
            if (!RSSISamplesLevels2.isEmpty())
                data.put("RSSISamplesLevels", RSSISamplesLevels2);

            // Warnings
            if (unstableWarning) data.put("isUnstableWifi", true);
            if (slowWarning) data.put("isSlowWifi", true);
            if (congestedWarning) data.put("isCongestedWifi", true);

            // Customizing
            String customerTag = ConfigManager.getInstance(context).getCustomerTag();
            if (customerTag != null && !customerTag.isEmpty())
                data.put("CustomerTag", customerTag);
            String customerID = ConfigManager.getInstance(context).getCustomerId();
            if (customerID != null && !customerID.isEmpty())
                data.put("CustomerID", customerID);

            // Sims info:
            JSONObject subscriptionsInfo = SubscriptionHelper.getSubscriptionsInfo(context);
            if (subscriptionsInfo != null && subscriptionsInfo.length() > 0) {
                data.put("Subscriptions", subscriptionsInfo);
            }
            final Integer simCardId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
            if (simCardId != null) {
                data.put("DefaultSubId", simCardId);
            }
            Integer defaultDataSubId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
            if (defaultDataSubId != null) {
                data.put("DefaultDataSubId", defaultDataSubId);
            }

            data.put("Timestamp", System.currentTimeMillis());
            data.put("Brand", Build.BRAND);
            data.put("Device", Build.DEVICE);
            data.put("Hardware", Build.HARDWARE);
            data.put("BuildId", Build.ID);
            data.put("Manufacturer", Build.MANUFACTURER);
            data.put("Model", Build.MODEL);
            data.put("ActiveConnection", networkType);
            data.put("PackageName", packageName);
            data.put("TestResult", testResult);
            data.put("UniqueID", uniqueID);
            data.put("Version", "4.2.226|" + ProbeCommandsManager.getAppVersionName(context));
            data.put("OSVersion", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
            data.put("Retry", String.valueOf(currentAttempt));
        } catch (Exception e) {
            try {
                data.put("ERROR", e.getMessage());
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            EDebug.l(e);
        }

        sendBackupToLogW(context, data, 0);
    }

    /**
     * Runs on the main thread. A wrong payload type raises ClassCastException, which the catch
     * below logs.
     */
    private void notifyListener(int eventCode, Object obj) {
        try {
            if (listener == null) return;

            String value = String.valueOf(obj);

            switch (eventCode) {
                case 1:
                    EDebug.l("WifiSpeedTestState.TEST_STARTED");
                    listener.onTestStarted();
                    break;
                case 6:
                    EDebug.l("WifiSpeedTestState.PING_STARTED");
                    listener.onPingStarted();
                    break;
                case 7:
                    EDebug.l("WifiSpeedTestState.PING_FINISHED -> " + value);
                    if (obj instanceof Integer)
                        listener.onPingFinished((Integer) obj);
                    break;
                case 2:
                    if (obj instanceof Double[]) {
                        Double[] obj2 = (Double[]) obj;
                        double downloadSpeed = NetworkUtils.roundDouble(obj2[1], 2);
                        int progress100 = obj2[0].intValue();
                        double transferredMb = obj2[2];
                        // Progress from the data cap can exceed 100, so it is clamped here.
                        if (progress100 > 100) progress100 = 100;
                        listener.onTestProgress(progress100, downloadSpeed, transferredMb);
                    }
                    break;
                case 3:
                    WifiSpeedTestResult wifiTestResult = (WifiSpeedTestResult) obj;
                    EDebug.l("WifiSpeedTestState.TEST_FINISHED -> " + wifiTestResult.toString());
                    listener.onTestFinished(wifiTestResult);
                    break;
                case 5:
                    EDebug.l("WifiSpeedTestState.TEST_FATAL_ERROR -> " + ((WifiSpeedTestError) obj).getMessage());
                    listener.onTestFatalError((WifiSpeedTestError) obj);
                    break;
                case 8:
                    EDebug.l("WifiSpeedTestState.TEST_WARNING -> " + ((WifiSpeedTestError) obj).getMessage());
                    listener.onTestWarning((WifiSpeedTestError) obj);
                    break;
                case 4:
                    EDebug.l("WifiSpeedTestState.TEST_INTERRUPTED -> " + ((WifiSpeedTestError) obj).getMessage());
                    listener.onTestInterrupted((WifiSpeedTestError) obj);
                    break;
            }
        } catch (Throwable e) {
            EDebug.l(e);
        }
    }


    /**
     * Set during run and read when the log is built; the shown code only ever sets them to true.
     */
    private boolean unstableWarning = false;
    private boolean congestedWarning = false;
    private boolean slowWarning = false;

    // Keeps the new sample within 90%..110% of the previous one
    private double smoothSpeed(double lastSample, double currentSample) {
        // With no previous value (0 on the first sample) the new one passes unchanged. For
        // example, after 100 a new 130 becomes 110 and a new 80 becomes 90.
        if (lastSample > 0) {
            if (currentSample > 1.1*lastSample) {
                currentSample = 1.1*lastSample;
            }
            else if (currentSample < 0.9*lastSample) {
                currentSample = 0.9*lastSample;
            }
        }

        return currentSample;
    }

}
