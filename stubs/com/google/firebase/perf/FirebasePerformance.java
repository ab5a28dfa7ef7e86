// Stand-in for Firebase Performance (not served): makes local traces (see Trace); nothing is uploaded.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private volatile boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() { return INSTANCE; }

    public static Trace startTrace(String traceName) {
        Trace trace = Trace.create(traceName);
        trace.start();
        return trace;
    }

    public Trace newTrace(String traceName) { return Trace.create(traceName); }

    public boolean isPerformanceCollectionEnabled() { return collectionEnabled; }

    /**
     * Only stored here; no trace reads it, unlike Firebase, where it stops collection.
     */
    public void setPerformanceCollectionEnabled(boolean enable) { collectionEnabled = enable; }
}
