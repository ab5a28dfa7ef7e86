/*
 * Estimates device-wide download and upload throughput from the TrafficStats byte counters, held
 * in one shared instance. start launches two background threads that each read the counters every
 * 200 ms. The measure thread smooths the readings and publishes a steady speed, or -1, through
 * getDownloadSpeed and getUploadSpeed. The sample thread records rounded rates for passive
 * collection. Each thread appends to its sample lists only while the matching collecting flag is
 * set, callers empty those lists with the drain methods under the instance lock, and stop
 * interrupts both threads and resets the speeds.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.module.SubscriptionHelper;

import java.util.ArrayList;
import java.util.List;

public class NetworkState {
    private static NetworkState instance;

    private Thread measureThread = null;
    private Thread sampleThread = null;
    private ConfigProvider cellInfo = null;
    private Context context = null;
    private Location location = null;
    /**
     * -1 means no steady speed is known; the measure thread and stop write it whenever there is
     * nothing to publish.
     */
    private volatile double downloadSpeed = -1;
    private volatile double uploadSpeed = -1;
    /**
     * Raw per-interval rates added by the measure thread while collecting is true, and emptied by
     * the drain methods or stopCollecting.
     */
    private volatile List<Double> downloadSamples = new ArrayList<>();
    private volatile List<Double> uploadSamples = new ArrayList<>();
    private volatile boolean collecting = false;
    /**
     * Rates added by the sample thread while passiveCollecting is true, rounded to two decimals.
     */
    private volatile List<Double> passiveDownloadSamples = new ArrayList<>();
    private volatile List<Double> passiveUploadSamples = new ArrayList<>();
    private volatile boolean passiveCollecting = false;

    // Byte counters captured by takeTrafficSnapshot()
    private long baseTotalRx = 0, baseTotalTx = 0, baseMobileRx = 0, baseMobileTx = 0;

    private NetworkState() { }

    public static NetworkState getInstance() {
        if (instance == null) {
            synchronized (NetworkState.class) {
                if (instance == null) {
                    instance = new NetworkState();
                }
            }
        }

        return instance;
    }

    /**
     * Context and location are replaced on every call, but a thread is started only when none
     * exists or the previous one has terminated, so calling start while both run only swaps these
     * two values; the config is loaded once, when the measure thread begins.
     */
    public void start(Context context, Location location) {
        this.context = context;
        this.location = location;

        if (measureThread == null || measureThread.getState() == Thread.State.TERMINATED) {
            startMeasureThread();
        }

        if (sampleThread == null || sampleThread.getState() == Thread.State.TERMINATED) {
            startSampleThread();
        }
    }

    private void startSampleThread() {
        sampleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs until interrupted; an interrupt during the sleep throws
                    // InterruptedException, which the catch below logs before the thread ends.
                    while (!Thread.interrupted()) {
                        long sampleStart = System.currentTimeMillis();
                        double startRx = getRxMegabytes();
                        double startTx = getTxMegabytes();

                        Thread.sleep(200);

                        long elapsed = System.currentTimeMillis() - sampleStart;
                        double dataRx = getRxMegabytes() - startRx;
                        double dataTx = getTxMegabytes() - startTx;

                        // Bytes are counted in megabytes, so multiplying by 8 and dividing by
                        // elapsed seconds gives megabits per second; for example 0.25 MB in 200 ms
                        // gives 0.25 * 8 / 0.2 = 10.
                        double dSpeed = ((dataRx * 8d) / (elapsed / 1000d));
                        double uSpeed = ((dataTx * 8d) / (elapsed / 1000d));

                        // Locks the same monitor as the synchronized drain and stop methods, so a
                        // sample cannot slip in between a drain's copy and its clear.
                        synchronized (NetworkState.this) {
                            if (isPassiveCollecting()) {
                                // The >= test drops negative results and also NaN, which arises
                                // when both the byte difference and the elapsed time are zero.
                                if (dSpeed >= 0) {
                                    getPassiveDownloadSamples().add(NetworkUtils.roundDouble(dSpeed, 2));
                                }

                                if (uSpeed >= 0) {
                                    getPassiveUploadSamples().add(NetworkUtils.roundDouble(uSpeed, 2));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
        sampleThread.start();
    }

    private void startMeasureThread() {
        measureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Percent deviation allowed before the steady-rate history is discarded; 30 is
                // kept unless the loaded config supplies values, and a config failure is logged
                // and leaves the defaults.
                double minMaxPercentPassive = 30;
                double minMaxPercentActive = 30;

                // Remembers the active-test flag so a change between iterations can be detected
                // below.
                boolean isActiveTest = PassiveMeasurementsService.activeTestRunning;

                try {
                    cellInfo = ConfigLoader.loadConfig(getContext(), getLocation());
                    if (cellInfo != null && cellInfo.getSettings() != null
                            && cellInfo.getSettings().getMeasurementSettings() != null) {
                        minMaxPercentActive = cellInfo.getSettings().getMeasurementSettings().getActiveMinMaxPercent(getContext());
                        minMaxPercentPassive = cellInfo.getSettings().getMeasurementSettings().getPassiveMinMaxPercent(getContext());
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }

                try {
                    SubscriptionHelper.getInstance().getDefaultTelephonyManager(getContext());

                    // listDR and listUR hold the last five raw rates; the tempResult lists collect
                    // smoothed rates that agree with each other and are published once five have
                    // built up.
                    List<Double> listDR = new ArrayList<>();
                    List<Double> listUR = new ArrayList<>();
                    List<Double> tempResultListDR = new ArrayList<>();
                    List<Double> tempResultListUR = new ArrayList<>();

                    TelephonyManager mTM = SubscriptionHelper.getInstance().getDefaultTelephonyManager(getContext());

                    while (!Thread.interrupted()) {
                        String networkType = NetworkUtils.getNetworkType(getContext(), mTM);
                        long millis = System.currentTimeMillis();
                        double startRx = getRxMegabytes();
                        double startTx = getTxMegabytes();

                        Thread.sleep(200);

                        double dataR, dataU, dataDR, dataUR;
                        // Difference of two currentTimeMillis readings; dividing by 1000 below
                        // turns it into seconds.
                        long elapsedSeconds = System.currentTimeMillis() - millis;
                        dataR = getRxMegabytes() - startRx;
                        dataU = getTxMegabytes() - startTx;
                        dataDR = (dataR * 8d) / ((double) elapsedSeconds / 1000d); // Download
                        dataUR = (dataU * 8d) / ((double) elapsedSeconds / 1000d); // Upload

                        synchronized (NetworkState.this) {
                            if (isCollecting()) {
                                getDownloadSamples().add(dataDR);
                                getUploadSamples().add(dataUR);
                            }
                        }

                        // The same fraction is applied to both directions; with the default 30 it
                        // is 0.3.
                        double minMaxLimitDownload = (PassiveMeasurementsService.activeTestRunning ? minMaxPercentActive : minMaxPercentPassive) / 100d;

                        // The allowed deviation depends on the active-test flag, so histories
                        // built under the other mode are dropped.
                        if (isActiveTest != PassiveMeasurementsService.activeTestRunning) {
                            tempResultListDR.clear();
                            tempResultListUR.clear();
                        }

                        // Sliding window: from the sixth reading on, the oldest is removed, so
                        // dwRate is the mean of at most five readings.
                        listDR.add(dataDR);
                        if (listDR.size() > 5) {
                            listDR.remove(0);
                        }

                        double dwRate = average(listDR);
                        if (!tempResultListDR.isEmpty()) {
                            double dwTempAverage = average(tempResultListDR);

                            // Example with limit 0.3: a history average of 10 and dwRate of 14
                            // give |14 - 10| / 10 = 0.4 > 0.3, so the history is cleared and the
                            // speed below becomes -1 until five agreeing rates build up again.
                            if ((Math.abs(dwRate - dwTempAverage) / dwTempAverage) > minMaxLimitDownload) {
                                tempResultListDR.clear();
                            }

                            // This check runs before the current rate is added, so the first
                            // publish happens on the iteration after the fifth rate entered the
                            // history.
                            if (tempResultListDR.size() >= 5) {
                                setDownloadSpeed(average(tempResultListDR));
                            }

                            if (tempResultListDR.size() < 5) {
                                setDownloadSpeed(-1);
                            }
                        }

                        // Rates counted as too low for the network type stay out of the history,
                        // though they still enter the five-reading window.
                        if (!isSpeedBelowNetworkLimit(dwRate, networkType)) {
                            tempResultListDR.add(dwRate);
                        }

                        // Upload repeats the download steps with its own window and history.
                        listUR.add(dataUR);
                        if (listUR.size() > 5) {
                            listUR.remove(0);
                        }

                        double upRate = average(listUR);
                        if (!tempResultListUR.isEmpty()) {
                            double upTempAverage = average(tempResultListUR);

                            if ((Math.abs(upRate - upTempAverage) / upTempAverage) > minMaxLimitDownload) {
                                tempResultListUR.clear();
                            }

                            if (tempResultListUR.size() >= 5) {
                                setUploadSpeed(average(tempResultListUR));
                            }

                            if (tempResultListUR.size() < 5) {
                                setUploadSpeed(-1);
                            }
                        }

                        if (!isSpeedBelowNetworkLimit(upRate, networkType)) {
                            tempResultListUR.add(upRate);
                        }

                        isActiveTest = PassiveMeasurementsService.activeTestRunning;
                    }
                } catch (InterruptedException e) {
                    // thread stopped
                } catch (Exception e) {
                    EDebug.l(e);
                }

                // Reached after an interrupt or any other exception, so no stale speed stays
                // published once the thread ends.
                setDownloadSpeed(-1);
                setUploadSpeed(-1);
            }
        });
        measureThread.start();
    }

    /**
     * Interrupting breaks the 200 ms sleep; the threads then exit and can be restarted by start.
     */
    public void stop() {
        // References are cleared so the next start creates fresh threads rather than checking the
        // states of the interrupted ones.
        if (measureThread != null) {
            measureThread.interrupt();
            measureThread = null;
        }

        if (sampleThread != null) {
            sampleThread.interrupt();
            sampleThread = null;
        }

        // Reset at once, without waiting for the interrupted measure thread to reach its own
        // reset.
        downloadSpeed = -1;
        uploadSpeed = -1;
    }

    /**
     * Each group of network types has its own threshold, but the last line returns true for any
     * speed under 0.384 whatever the type; for example 0.1 on EDGE fails both type checks (0.1 is
     * not under 0.064, and EDGE is not in the second list) yet still returns true.
     */
    public boolean isSpeedBelowNetworkLimit(double speed, String networkType) {
        if (Double.compare(speed, 0.064) < 0) {
            if ("GPRS".contentEquals(networkType) || "EDGE".contentEquals(networkType)
                    || "CDMA".contentEquals(networkType) || "1xRTT".contentEquals(networkType)
                    || "IDEN".contentEquals(networkType) || "GSM".contentEquals(networkType)) {
                return true;
            }
        }
        if (Double.compare(speed, 0.128) < 0) {
            if ("UMTS".contentEquals(networkType) || "EVDO_0".contentEquals(networkType)
                    || "EVDO_A".contentEquals(networkType) || "HSUPA".contentEquals(networkType)
                    || "HSDPA".contentEquals(networkType) || "EVDO_B".contentEquals(networkType)
                    || "EHRPD".contentEquals(networkType) || "HSPAP".contentEquals(networkType)
                    || "HSPA".contentEquals(networkType) || "TD_SCDMA".contentEquals(networkType)) {
                return true;
            }
        }
        return Double.compare(speed, 0.384) < 0;
    }

    public synchronized double getDownloadSpeed() {
        return downloadSpeed;
    }

    private double setDownloadSpeed(double value) {
        return downloadSpeed = value;
    }

    public synchronized double getUploadSpeed() {
        return uploadSpeed;
    }

    private double setUploadSpeed(double value) {
        return uploadSpeed = value;
    }

    public synchronized void startCollecting() {
        collecting = true;
    }

    /**
     * Samples not yet drained are discarded here; startCollecting leaves any existing samples in
     * place.
     */
    public synchronized void stopCollecting() {
        collecting = false;
        downloadSamples.clear();
        uploadSamples.clear();
    }

    /**
     * Copies and empties the list in one locked step, so each sample is returned by at most one
     * drain.
     */
    public synchronized List<Double> drainDownloadSamples() {
        List<Double> copy = new ArrayList<>(downloadSamples);
        downloadSamples.clear();
        return copy;
    }

    public synchronized List<Double> drainUploadSamples() {
        List<Double> copy = new ArrayList<>(uploadSamples);
        uploadSamples.clear();
        return copy;
    }

    public synchronized void startPassiveCollecting() {
        passiveCollecting = true;
    }

    public synchronized void stopPassiveCollecting() {
        passiveCollecting = false;
        passiveDownloadSamples.clear();
        passiveUploadSamples.clear();
    }

    public synchronized List<Double> drainPassiveDownloadSamples() {
        List<Double> copy = new ArrayList<>(passiveDownloadSamples);
        passiveDownloadSamples.clear();
        return copy;
    }

    public synchronized List<Double> drainPassiveUploadSamples() {
        List<Double> copy = new ArrayList<>(passiveUploadSamples);
        passiveUploadSamples.clear();
        return copy;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Returns 0 for null or empty input; the !(r >= 0) test also turns a negative or NaN mean into
     * 0.
     */
    private double average(List<Double> arr) {
        double r = 0;

        if (arr != null && !arr.isEmpty()) {
            for (double d : arr) {
                r += d;
            }

            r = r / arr.size();

            if (!(r >= 0)) {
                r = 0;
            }
        }

        return r;
    }

    /**
     * Device-wide totals rather than this app's own traffic; dividing by 1,000,000 is what makes
     * the rates come out in megabits per second.
     */
    private double getRxMegabytes() {
        return (double) TrafficStats.getTotalRxBytes() / 1000000d;
    }

    private double getTxMegabytes() {
        return (double) TrafficStats.getTotalTxBytes() / 1000000d;
    }

    private Location getLocation() {
        return location;
    }

    private boolean isCollecting() {
        return collecting;
    }

    private boolean isPassiveCollecting() {
        return passiveCollecting;
    }

    private List<Double> getDownloadSamples() {
        return downloadSamples;
    }

    private List<Double> getUploadSamples() {
        return uploadSamples;
    }

    private List<Double> getPassiveDownloadSamples() {
        return passiveDownloadSamples;
    }

    private List<Double> getPassiveUploadSamples() {
        return passiveUploadSamples;
    }

    /**
     * If a read throws, the bases read before it keep their new values and the rest keep their old
     * ones.
     */
    public void takeTrafficSnapshot() {
        try {
            baseTotalRx = TrafficStats.getTotalRxBytes();
            baseTotalTx = TrafficStats.getTotalTxBytes();
            baseMobileRx = TrafficStats.getMobileRxBytes();
            baseMobileTx = TrafficStats.getMobileTxBytes();
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * Returns bytes moved since the last snapshot, ordered total received, total sent, mobile
     * received, mobile sent; before any snapshot the bases are 0, so the raw counters come back.
     */
    public Long[] getTrafficDelta() {
        return new Long[]{
                TrafficStats.getTotalRxBytes() - baseTotalRx,
                TrafficStats.getTotalTxBytes() - baseTotalTx,
                TrafficStats.getMobileRxBytes() - baseMobileRx,
                TrafficStats.getMobileTxBytes() - baseMobileTx
        };
    }
}
