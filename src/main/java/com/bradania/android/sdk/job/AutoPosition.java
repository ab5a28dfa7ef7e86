/*
 * Uses a GNSS status callback to record how many satellites each fix uses, and classifies the
 * position from their average. start registers the callback and clears old samples. stop
 * unregisters it but keeps the samples. The static readers work on a copy of the list.
 */
package com.bradania.android.sdk.job;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.bradania.android.sdk.Public.EDebug;

import java.util.ArrayList;
import java.util.List;

/**
 * Indoor/outdoor detection from the satellites the GNSS receiver uses: the samples are the counts
 * of satellites used in a fix; four or more on average means outdoor.
 */
public final class AutoPosition {
    private static AutoPosition instance;
    /**
     * Static and guarded by its own lock, because callbacks add to it on the main thread while
     * readers may run on other threads.
     */
    private static final List<Integer> samples = new ArrayList<>();

    private final Context context;
    private GnssStatus.Callback callback;

    private AutoPosition(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first context wins: later calls return the same instance whatever context they pass.
     */
    public static synchronized AutoPosition getInstance(Context context) {
        if (instance == null) {
            instance = new AutoPosition(context);
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // If sampling is already running, calling start again neither clears the samples nor
        // registers a second callback.
        if (callback != null) {
            return;
        }
        synchronized (samples) {
            samples.clear();
        }
        callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int used = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i)) {
                        used++;
                    }
                }
                synchronized (samples) {
                    samples.add(used);
                }
            }
        };
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Callbacks run on the main looper. On failure the callback is reset, so a later start
            // can try again.
            lm.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            EDebug.l(e);
            callback = null;
        }
    }

    /** Restarts the sampling. */
    public synchronized void refresh() {
        stop();
        start();
    }

    public synchronized void stop() {
        if (callback == null) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.unregisterGnssStatusCallback(callback);
        } catch (Exception e) {
            EDebug.l(e);
        }
        callback = null;
    }

    public static List<Integer> getSamples() {
        synchronized (samples) {
            // Returns a copy, so callers can iterate over it while callbacks keep adding.
            return new ArrayList<>(samples);
        }
    }

    /** "OUTDOOR", "INDOOR" or "UNKNOWN" (no samples). */
    public static String getPosition() {
        List<Integer> s = getSamples();
        if (s.isEmpty()) {
            return "UNKNOWN";
        }
        double sum = 0;
        for (Integer v : s) {
            sum += v;
        }
        // Example: samples 3, 5 and 4 average 4.0 and read OUTDOOR, while samples 3 and 4 average
        // 3.5 and read INDOOR.
        return sum / s.size() >= 4 ? "OUTDOOR" : "INDOOR";
    }

    public static String getIndoorOutdoorStatus() {
        return getPosition();
    }
}
