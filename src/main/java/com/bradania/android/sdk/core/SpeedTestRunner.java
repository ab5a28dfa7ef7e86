/*
 * Static entry point for speed tests. It keeps at most one ProbeHolder, stops the previous one
 * before starting a new one, and passes the new one the listener and options that are current at
 * start time.
 */
package com.bradania.android.sdk.core;

import android.content.Context;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.transfer.ProbeHolder;

/** Runs the speed test of BradaniaSDK.SpeedTest, one at a time, reporting to the set listener. */
public final class SpeedTestRunner {
    private static SpeedTestListener listener;
    private static ProbeHolder current;

    private SpeedTestRunner() {
    }

    public static void setListener(SpeedTestListener speedTestListener) {
        listener = speedTestListener;
    }

    /** Tests against server, or the best server when null. */
    public static synchronized void startTest(Context context, Server server, SpeedTestOptions options) {
        // Stops any running test first, so starting twice never leaves two tests running.
        interruptTest();
        current = server != null ? new ProbeHolder(server) : new ProbeHolder();
        // The listener is copied in now, so a later setListener call does not reach a test that
        // has already started.
        current.setListener(listener);
        current.setTestOptions(options);
        current.start(context);
    }

    /** Tests against host:port as a custom server. */
    public static void startTestOnHost(Context context, String host, String port, SpeedTestOptions options) {
        Server server = new Server();
        server.Id = Server.CUSTOM_SERVER_ID;
        // Example: host h with port 8080 gives the domain h:8080, and an empty or null port leaves
        // just h.
        server.Domain = port != null && !port.isEmpty() ? host + ":" + port : host;
        // a custom server takes its transfers at its own URLs: the download file and upload script at its root
        server.CustomDownloadURL = "http://" + server.Domain + "/image31.jpg";
        server.CustomUploadURL = "http://" + server.Domain + "/upload.php";
        startTest(context, server, options);
    }

    public static void getBestServer(Context context, SpeedTestListener.GetBestServer callback) {
        // Runs through ProbeHolder and reports to callback.
        ProbeHolder.findBestServer(context, callback);
    }

    public static synchronized void interruptTest() {
        if (current != null) {
            current.stop();
        }
    }
}
