/*
 * Exercises the SDK's WiFi speed test under Robolectric, with an SDK server started per test to
 * receive the uploaded log. wifiConnected marks the active network as WiFi through Robolectric's
 * shadows and sets up a gateway on this machine; it must run before startTest, and the last test
 * leaves it out to see the test refuse to run. Each test registers a Recorder as the listener
 * before starting, since callbacks go to the listener set at that point. It then waits on done(),
 * which turns true on a result or on any fatal or interrupting error. Later checks cover the time
 * and data limits, interruption and error codes, and that no thread of the speed test outlives an
 * interrupt.
 */
package com.bradania.android.sdk.activetests;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.bradania.BradaniaServer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BradaniaSDK.WifiSpeedTest to a gateway on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WifiSpeedActiveTest {
    private BradaniaServer sdkServer;

    @Before
    public void setUp() throws Exception {
        sdkServer = startSdkServer(null);
    }

    @After
    public void tearDown() {
        sdkServer.stop();
    }

    /**
     * Gives the active network WiFi transport, which the SDK checks before it will test.
     */
    private static void wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        gatewayOnThisMachine();
    }

    /**
     * Fields are volatile because the SDK calls back on its own threads while await polls from the
     * test thread.
     */
    static class Recorder implements WifiSpeedTestListener {
        volatile WifiSpeedTestResult result;
        volatile WifiSpeedTestError error;
        volatile int lastProgress = -1;
        volatile boolean progressed;

        /**
         * True once any ending callback has arrived, whether a result, a fatal error or an
         * interruption.
         */
        boolean done() { return result != null || error != null; }

        @Override public void onTestStarted() { }
        @Override public void onPingStarted() { }
        @Override public void onPingFinished(int ping) { }
        /**
         * progressed tells the tests the transfer is actually under way, which is when they
         * interrupt it.
         */
        @Override public void onTestProgress(int progress, double speed, double mb) { lastProgress = progress; progressed = true; }
        @Override public void onTestFinished(WifiSpeedTestResult r) { result = r; }
        @Override public void onTestFatalError(WifiSpeedTestError e) { error = e; }
        @Override public void onTestWarning(WifiSpeedTestError e) { }
        /**
         * An interruption is recorded as an error, so done() also ends the wait on interrupt.
         */
        @Override public void onTestInterrupted(WifiSpeedTestError e) { error = e; }
    }

    @Test
    public void dataCapEndsTheTestBeforeItsTimeout() throws Exception {
        wifiConnected();
        Recorder r = new Recorder();
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(r);
        long start = System.currentTimeMillis();
        // The 8 is a time limit and 5.0 a data cap in MB: reaching 5 MB must end the test well
        // before 8 s, as the timing and transferred-MB checks below show.
        BradaniaSDK.WifiSpeedTest.startTest(app(), 8, 5.0);
        assertTrue(await(r::done, 20000));

        // The error is turned into the message so a failure shows which error arrived.
        assertNull(String.valueOf(r.error), r.error);
        assertTrue(System.currentTimeMillis() - start < 8000);
        assertTrue(r.result.getSpeed() > 0);
        assertTrue(r.result.getTransferredMb() >= 5);
        assertEquals(100, r.lastProgress);
        // The log upload to /logw happens after the result, so it is waited for separately.
        assertTrue(await(() -> !sdkServer.received("/logw").isEmpty(), 25000));
    }

    @Test
    public void timeoutBoundsTheTestAndInterruptStopsIt() throws Exception {
        wifiConnected();
        Recorder r = new Recorder();
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(r);
        // Time limit only; the test must finish on its own with a result.
        BradaniaSDK.WifiSpeedTest.startTest(app(), 4);
        assertTrue(await(r::done, 20000));
        assertNotNull(r.result);

        Recorder stopped = new Recorder();
        // A fresh listener is registered so the first run's callbacks cannot satisfy the waits
        // below.
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(stopped);
        BradaniaSDK.WifiSpeedTest.startTest(app());
        // Waiting for progress ensures the interrupt hits a test that is running, not one still
        // starting.
        assertTrue(await(() -> stopped.progressed, 10000));
        BradaniaSDK.WifiSpeedTest.interruptTest();
        assertTrue(await(stopped::done, 5000));
        assertNull(stopped.result);
        // An interrupted test delivers no result, and its error carries code 4.
        assertEquals(4, stopped.error.getCode());
    }

    @Test
    public void withoutWifiTheTestFails() throws Exception {
        // wifiConnected is not called, so the default network is not WiFi and the SDK reports code
        // 2 at once.
        Recorder r = new Recorder();
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(r);
        BradaniaSDK.WifiSpeedTest.startTest(app());
        assertTrue(await(r::done, 5000));
        assertEquals(2, r.error.getCode());
    }

    @Test
    public void anInterruptedTestStopsItsSamplingThreads() throws Exception {
        wifiConnected();
        Recorder r = new Recorder();
        BradaniaSDK.WifiSpeedTest.setOnWifiSpeedTestListener(r);
        BradaniaSDK.WifiSpeedTest.startTest(app());
        assertTrue(await(() -> r.progressed, 10000));
        BradaniaSDK.WifiSpeedTest.interruptTest();
        assertTrue(await(r::done, 5000));
        // The class name is used as a prefix, so frames from its nested and anonymous classes,
        // whose names start with it, also count.
        String prefix = com.bradania.android.sdk.wifispeedtest.WifiSpeedTest.class.getName();
        // Passes only once no live thread's stack holds a frame from the speed test, within 5 s of
        // the interrupt.
        assertTrue(await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(prefix))), 5000));
    }
}
