/*
 * Static entry point for the Wi-Fi test. It keeps one WifiSpeedTest at a time, stopping the
 * previous one before it creates and configures a new one.
 */
package com.bradania.android.sdk.core;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.wifispeedtest.WifiSpeedTest;

/** Runs the Wi-Fi test of BradaniaSDK.WifiSpeedTest, reporting to the set listener. */
public final class WifiSpeedTestRunner {
    private static WifiSpeedTestListener listener;
    private static WifiSpeedTest current;

    private WifiSpeedTestRunner() {
    }

    public static void setListener(WifiSpeedTestListener wifiSpeedTestListener) {
        listener = wifiSpeedTestListener;
    }

    /** maxTestTimeout in seconds and maxSpeedToInterrupt in Mbps; null keeps the test's defaults. */
    public static synchronized void startTest(Context context, Integer maxTestTimeout, Double maxSpeedToInterrupt) {
        interruptTest();
        current = new WifiSpeedTest();
        // The listener value at start is handed over, so later setListener calls do not affect
        // this run.
        current.setListener(listener);
        if (maxTestTimeout != null) {
            current.setTestDurationMs(maxTestTimeout);
        }
        if (maxSpeedToInterrupt != null) {
            current.setMaxDataMb(maxSpeedToInterrupt);
        }
        // The options are set before startTest, so the run uses them from its start.
        current.startTest(context);
    }

    public static synchronized void interruptTest() {
        if (current != null) {
            current.stopTest();
        }
    }
}
