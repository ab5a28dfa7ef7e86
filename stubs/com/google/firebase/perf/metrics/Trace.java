// Stand-in for Firebase Performance (not served): a trace keeps its start/stop time, attributes and metrics
// in memory; nothing is uploaded.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startMillis = -1;
    private long stopMillis = -1;

    private Trace(String name) { this.name = name; }

    public static Trace create(String name) { return new Trace(name); }

    public String getName() { return name; }

    public synchronized void start() {
        if (startMillis < 0) startMillis = SystemClock.elapsedRealtime();
    }

    public synchronized void stop() {
        if (startMillis >= 0 && stopMillis < 0) stopMillis = SystemClock.elapsedRealtime();
    }

    public synchronized boolean isStopped() { return stopMillis >= 0; }

    public synchronized long getDurationMillis() { return isStopped() ? stopMillis - startMillis : -1; }

    /**
     * Any name or value is kept here; Firebase drops attributes beyond its count and length
     * limits.
     */
    public synchronized void putAttribute(String attribute, String value) { attributes.put(attribute, value); }
    public synchronized String getAttribute(String attribute) { return attributes.get(attribute); }
    public synchronized void incrementMetric(String metricName, long by) { metrics.put(metricName, getLongMetric(metricName) + by); }
    public synchronized void putMetric(String metricName, long value) { metrics.put(metricName, value); }

    public synchronized long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0 : value;
    }
}
