/*
 * Runs the SDK's speed, VoIP, packet-loss and connection-issue tests one after another against
 * local servers and prints each outcome instead of asserting on it. Each test's listener fills a
 * Recorder or a one-element array. await blocks on the main looper until that holder is set or its
 * timeout passes, so a slow test prints null rather than failing. The servers are started first
 * and stopped at the end in the reverse order.
 */
package com.bradania.android.sdk.activetests;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.Model.ReportCompletionResult;
import com.bradania.android.sdk.Public.PacketLossTwamp;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.bradania.BradaniaServer;
import server.probe.EchoServer;
import server.probe.SpeedTestServer;
import server.probe.VoipPeer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;

/**
 * Example: a host app running the SDK's active tests against the local servers and printing their
 * results. Run it with: mvn -B test -Dtest=ActiveTestsExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActiveTestsExample {

    @Test
    public void runActiveTests() throws Exception {
        // Called before the speed-test server is built, as SpeedTestActiveTest does before each
        // test.
        SpeedTestServer.trustOnThisMachine();
        SpeedTestServer speedServer = new SpeedTestServer(true);
        BradaniaServer sdkServer = startSdkServer(speedServer);
        EchoServer reflector = new EchoServer();
        VoipPeer peer = new VoipPeer();
        // Set before the VoIP test starts, so the peer's ports are in place when it runs.
        System.setProperty("bradania.voip.sip_port", String.valueOf(peer.getSipPort()));
        System.setProperty("bradania.voip.rtp_port", String.valueOf(peer.getRtpPort()));

        // speed test against the best server of the list
        SpeedTestActiveTest.Recorder speed = new SpeedTestActiveTest.Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(speed);
        SpeedTestOptions options = new SpeedTestOptions();
        options.setDownloadTimeMs(3000);
        options.setUploadTimeMs(3000);
        // With no server given, the SDK works from the list the SDK's server returns, which holds
        // only speedServer.
        BradaniaSDK.SpeedTest.startTest(app(), options);
        // The return value is ignored; on timeout both result and failure may still be null, and
        // the line below then prints null.
        await(speed::done, 60000);
        System.out.println("Speed test: " + (speed.result != null ? "ping " + speed.result.getPing() + " ms, download "
                + speed.result.getDownloadSpeed() + " Mbps, upload " + speed.result.getUploadSpeed() + " Mbps" : speed.failure));

        // VoIP test: two calls of one second
        final VoIPCallTaskResult[] voip = {null};
        BradaniaSDK.VoIPTest.startTest(app(), "127.0.0.1", 1000, 2, 5000, PayloadType.PCMU, new IVoIPTestListener() {
            @Override public void onProgress(int progress) { }
            @Override public void onResult(VoIPCallTaskResult result) { voip[0] = result; }
            @Override public void onFatalError(String message) { System.out.println("VoIP test: " + message); }
        });
        await(() -> voip[0] != null, 30000);
        System.out.println("VoIP test: " + voip[0]);

        // packet loss
        System.out.println("TWAMP: " + PacketLossTwamp.runTest("host=127.0.0.1|port=" + reflector.getPort() + "|packetCount=20"));

        // connection issue report
        final ReportCompletionResult[] report = {null};
        BradaniaSDK.reportConnectionIssue(app(), 1, "Carrier", "26201", new IReportConnectionIssue() {
            @Override public void onProgress(int progress) { }
            @Override public void onComplete(ReportCompletionResult result) { report[0] = result; }
        });
        await(() -> report[0] != null, 30000);
        System.out.println("Connection issue report: " + report[0]);

        peer.stop();
        reflector.stop();
        sdkServer.stop();
        speedServer.stop();
    }
}
