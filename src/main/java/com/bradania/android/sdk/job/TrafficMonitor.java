/*
 * Samples the device-wide byte counters from TrafficStats twice, sampleDurationMs apart, on a new
 * background thread, then converts the differences to megabits per second and hands one
 * TrafficStatus to the listener. measureTraffic returns at once. The listener is called later on
 * that worker thread, once per call, with either the measured speeds or a failure result.
 */
package com.bradania.android.sdk.job;

import android.net.TrafficStats;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.NetworkUtils;

public class TrafficMonitor {

    public interface TrafficStatusListener {
        void onTrafficStatus(TrafficStatus status);
    }

    /**
     * Result of one sample. measureTraffic rounds the speeds with NetworkUtils.roundDouble, and -1
     * in both speeds marks a failed sample.
     */
    public class TrafficStatus {
        boolean userUsingTraffic; // true if rx or tx speed exceeds the threshold
        double rxSpeedMbps; // received speed in Mbps
        double txSpeedMbps; // sent speed in Mbps

        public TrafficStatus(boolean userUsingTraffic, double rxSpeedMbps, double txSpeedMbps) {
            this.userUsingTraffic = userUsingTraffic;
            this.rxSpeedMbps = rxSpeedMbps;
            this.txSpeedMbps = txSpeedMbps;
        }

        public boolean isUserUsingTraffic() {
            return userUsingTraffic;
        }

        public double getRxSpeedMbps() {
            return rxSpeedMbps;
        }

        public double getTxSpeedMbps() {
            return txSpeedMbps;
        }

        @Override
        public String toString() {
            return "Status{" +
                    "isUserUseTraffic=" + userUsingTraffic +
                    ", rxSpeed=" + rxSpeedMbps +
                    ", txSpeed=" + txSpeedMbps +
                    '}';
        }
    }

    /**
     * Busy threshold in Mbps. Over the 5000 ms window it equals 320,000 bytes, since 320000 × 8 /
     * 5 s / 1,000,000 = 0.512.
     */
    double thresholdMbps = 0.512;
    int sampleDurationMs = 5000;

    public TrafficMonitor() {}

    public void measureTraffic(TrafficStatusListener listener) {
        EDebug.l("UserTrafficActivity::start()");
        // A null listener means nothing is measured and no thread is started.
        if(listener == null) return;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    long prevRx = TrafficStats.getTotalRxBytes();
                    long prevTx = TrafficStats.getTotalTxBytes();

                    // Wait to check performance
                    NetworkUtils.sleep(sampleDurationMs);

                    long currRx = TrafficStats.getTotalRxBytes();
                    long currTx = TrafficStats.getTotalTxBytes();

                    long rxDiffBytes = currRx - prevRx;
                    long txDiffBytes = currTx - prevTx;

                    // Bits per second scaled to Mbps. For example, 640,000 received bytes over
                    // 5000 ms give 640000 × 8 / 5 / 1,000,000 = 1.024 Mbps, which is above the
                    // threshold, so userUsingTraffic is true.
                    double rxSpeed = rxDiffBytes * 8.0 / (((double) sampleDurationMs) / 1000.0) / 1_000_000.0;
                    double txSpeed = txDiffBytes * 8.0 / (((double) sampleDurationMs) / 1000.0) / 1_000_000.0;

                    EDebug.l("UserTrafficActivity::start(): rxDiffBytes -> "+rxDiffBytes+
                            " | txDiffBytes -> " +txDiffBytes +
                            " | speed: "+rxSpeed+" # "+txSpeed);

                    // The busy flag compares the raw speeds; only the reported values pass through
                    // roundDouble.
                    listener.onTrafficStatus(new TrafficStatus(
                            rxSpeed > thresholdMbps || txSpeed > thresholdMbps,
                            NetworkUtils.roundDouble(rxSpeed,2),
                            NetworkUtils.roundDouble(txSpeed,2)
                    ));

                } catch (Exception e) {
                    // A failure still reaches the listener, as a busy status with both speeds at
                    // -1, so each call gets exactly one reply.
                    EDebug.l(e);
                    listener.onTrafficStatus(new TrafficStatus(
                            true,
                            -1,
                            -1
                    ));
                }
            }});

        thread.start();
    }

    public int getSampleDurationMs() {
        return sampleDurationMs;
    }
}
