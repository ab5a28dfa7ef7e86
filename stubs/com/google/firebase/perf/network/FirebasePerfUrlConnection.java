// Stand-in for Firebase Performance (not served): URL connections are used as they are, unmeasured.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {}

    /**
     * Unwrapped here; Firebase wraps it.
     */
    public static Object instrument(Object connection) { return connection; }
}
