/*
 * Estimates latency as TCP connect time. connectTime makes one socket connect and returns its
 * duration. measure repeats it into a PingResult, with optional outlier removal and
 * min/avg/max/mean-deviation statistics. The measureLatency overloads reduce that to the rounded
 * minimum.
 */
package com.bradania.android.sdk.network;

import com.bradania.android.sdk.Public.PingResult;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Latency to a host, measured as the time of a TCP connect ("host" or "host:port", port 80 when
 * none is given).
 */
public final class LatencyMeasurer {
    /**
     * Per-attempt connect timeout, so each unreachable attempt can cost up to two seconds.
     */
    private static final int TIMEOUT_MS = 2000;

    private LatencyMeasurer() {
    }

    /** One connect time in ms, or -1 when the host cannot be reached. */
    static float connectTime(String host) {
        String name = host;
        int port = 80;
        int colon = host.lastIndexOf(':');
        // Splits only when there is exactly one colon after position 0. "h:443" gives port 443,
        // while "fe80::1" stays whole on port 80. A non-numeric port throws NumberFormatException
        // here, outside the try.
        if (colon > 0 && host.indexOf(':') == colon) {
            name = host.substring(0, colon);
            port = Integer.parseInt(host.substring(colon + 1));
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(name, port), TIMEOUT_MS);
            // The InetSocketAddress constructor resolves the name after start was taken, so DNS
            // lookup time is part of the result.
            return (System.nanoTime() - start) / 1_000_000f;
        } catch (Exception e) {
            return -1;
        }
    }

    public static PingResult measure(String host, int count) {
        return measure(host, count, count, 0);
    }

    /**
     * Takes count samples, allowing up to maxMisses failed attempts; samples above
     * (1 + misfire) times the median are dropped when misfire is above 0.
     */
    public static PingResult measure(String host, int count, int maxMisses, double misfire) {
        PingResult result = new PingResult();
        List<Float> samples = new ArrayList<>();
        int sent = 0;
        int misses = 0;
        // Stops after count good samples or once misses exceeds maxMisses, so there are at most
        // count + maxMisses + 1 attempts. measure(host, 5) against an unreachable host makes 6
        // attempts and returns no samples.
        while (samples.size() < count && misses <= maxMisses) {
            sent++;
            float t = connectTime(host);
            if (t < 0) {
                misses++;
            } else {
                samples.add(t);
            }
        }
        if (misfire > 0 && samples.size() > 2) {
            List<Float> sorted = new ArrayList<>(samples);
            Collections.sort(sorted);
            // The limit is the upper median times (1 + misfire). Samples 10, 50, 11, 12 sort to
            // 10, 11, 12, 50; the median is 12, and misfire 0.5 gives a limit of 18, dropping 50.
            // Kept samples stay in their original order.
            float limit = (float) (sorted.get(sorted.size() / 2) * (1 + misfire));
            List<Float> kept = new ArrayList<>();
            for (Float s : samples) {
                if (s <= limit) {
                    kept.add(s);
                }
            }
            samples = kept;
        }
        result.packetsTransmitted = sent;
        // Counted after filtering, so dropped outliers show up as lost packets.
        result.packetsReceived = samples.size();
        result.array = samples;
        if (!samples.isEmpty()) {
            float min = Float.MAX_VALUE, max = 0, sum = 0;
            for (Float s : samples) {
                min = Math.min(min, s);
                max = Math.max(max, s);
                sum += s;
            }
            float avg = sum / samples.size();
            float dev = 0;
            for (Float s : samples) {
                // Mean absolute deviation, not standard deviation: samples 10 and 20 give avg 15
                // and mdev 5.
                dev += Math.abs(s - avg);
            }
            result.min = min;
            result.max = max;
            result.avg = avg;
            result.mdev = dev / samples.size();
        }
        return result;
    }

    /** Lowest of three connect times in ms (at least 1, as 0 and below mean failure to callers), or -1. */
    public static long measureLatency(String host) {
        PingResult result = measure(host, 3, 3, 0);
        // Rounding can give 0 for a sub-millisecond connect, so it is raised to 1: min 0.4 returns
        // 1.
        return result.min >= 0 ? Math.max(1, Math.round(result.min)) : -1;
    }

    /** Lowest connect time of count samples in ms, or -1. */
    public static int measureLatency(String host, int count, int maxMisses, double misfire) {
        PingResult result = measure(host, count, maxMisses, misfire);
        // No clamp here, so a connect under half a millisecond returns 0.
        return result.min >= 0 ? Math.round(result.min) : -1;
    }
}
