/*
 * Callbacks for a Wi-Fi speed test. Fatal errors, warnings and interruptions all carry a
 * WifiSpeedTestError with its code.
 */
package com.bradania.android.sdk.Public;

/** Callbacks of BradaniaSDK.WifiSpeedTest; speed in Mbps, transferred data in MB. */
public interface WifiSpeedTestListener {
    void onTestStarted();

    void onPingStarted();

    /**
     * Only the ping value is passed, with no jitter, unlike SpeedTestListener.onPingFinished.
     */
    void onPingFinished(int ping);

    void onTestProgress(int progress, double speed, double transferredMb);

    void onTestFinished(WifiSpeedTestResult result);

    void onTestFatalError(WifiSpeedTestError error);

    void onTestWarning(WifiSpeedTestError error);

    void onTestInterrupted(WifiSpeedTestError error);
}
