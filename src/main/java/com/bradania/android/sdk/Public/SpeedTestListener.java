/*
 * Callbacks for the phases of a speed test (server search, ping, download, upload) and for its
 * final result or failure. Interruption, fatal error and warning calls carry only a text message.
 */
package com.bradania.android.sdk.Public;

/** Callbacks of BradaniaSDK.SpeedTest; speeds in Mbps, transferred data in MB. */
public interface SpeedTestListener {
    void onTestStarted();

    void onFindingBestServerStarted();

    /**
     * A failed server lookup reports an int code rather than a message.
     */
    void onFetchServerFailed(int errorCode);

    void onPingStarted();

    void onPingFinished(int ping, int jitter);

    void onDownloadTestStarted();

    /**
     * Each progress call passes the current speed and the running MB total along with the progress
     * value.
     */
    void onDownloadTestProgress(int progress, double speed, double transferredMb);

    void onDownloadTestFinished(double speed);

    void onUploadTestStarted();

    void onUploadTestProgress(int progress, double speed, double transferredMb);

    void onUploadTestFinished(double speed);

    void onTestFinished(SpeedTestResult result);

    void onTestInterrupted(String message);

    void onTestFatalError(String message);

    void onTestWarning(String message);

    /** Result of BradaniaSDK.SpeedTest.getBestServer; the server is null when none was found. */
    interface GetBestServer {
        void getBestServerCallback(Server server);
    }
}
