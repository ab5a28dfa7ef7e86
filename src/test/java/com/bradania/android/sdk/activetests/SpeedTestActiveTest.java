/*
 * Runs BradaniaSDK.SpeedTest end to end against the local speed-test server, listed as the only
 * entry of the SDK's server list, and drives single transfer workers directly. A Recorder set as
 * the listener collects the callbacks from other threads or the main looper, and await polls it
 * until a result or failure is recorded. The speed-test server counts downloaded and uploaded
 * bytes and records request lines, so the tests compare the SDK's figures with what the server
 * saw. Trust is set up before every test, and each server is stopped afterwards when it was
 * started.
 */
package com.bradania.android.sdk.activetests;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.transfer.BaseTransferThread;
import com.bradania.android.sdk.transfer.DownloadWorkerThread;
import com.bradania.android.sdk.transfer.SseUploadWorker;
import com.bradania.android.sdk.transfer.UploadWorkerThread;
import com.bradania.android.sdk.transfer.WebSocketUploadWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.bradania.BradaniaServer;
import server.probe.SpeedTestServer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;
import static org.junit.Assert.*;

/** BradaniaSDK.SpeedTest against the local speed-test server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedTestActiveTest {
    private SpeedTestServer speedServer;
    private BradaniaServer sdkServer;

    @Before
    public void trust() throws Exception {
        // Runs before each test, ahead of building any SpeedTestServer.
        SpeedTestServer.trustOnThisMachine();
    }

    @After
    public void tearDown() {
        // The null checks cover tests that never start one or both servers.
        if (speedServer != null) speedServer.stop();
        if (sdkServer != null) sdkServer.stop();
    }

    /** Records the listener's calls; result or the failure text. */
    static class Recorder implements SpeedTestListener {
        /**
         * Copy-on-write so the test thread can read or iterate it while callbacks on other threads
         * add to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile SpeedTestResult result;
        volatile String failure;
        /**
         * -2 and -1 stay in place when the matching finished callback never came, so the checks on
         * ping >= 0 and speeds > 0 catch a missing call.
         */
        volatile int ping = -2;
        volatile double download = -1, upload = -1;

        /**
         * Either outcome ends the wait; the tests assert which one it was.
         */
        boolean done() { return result != null || failure != null; }

        @Override public void onTestStarted() { events.add("started"); }
        @Override public void onFindingBestServerStarted() { events.add("finding"); }
        /**
         * The error code is kept in the text, as in the "fetch:12" that
         * unreachableServerListFailsTheFetch expects.
         */
        @Override public void onFetchServerFailed(int errorCode) { failure = "fetch:" + errorCode; }
        @Override public void onPingStarted() { events.add("ping"); }
        @Override public void onPingFinished(int p, int jitter) { ping = p; }
        @Override public void onDownloadTestStarted() { events.add("download"); }
        @Override public void onDownloadTestProgress(int progress, double speed, double mb) { }
        @Override public void onDownloadTestFinished(double speed) { download = speed; }
        @Override public void onUploadTestStarted() { events.add("upload"); }
        @Override public void onUploadTestProgress(int progress, double speed, double mb) { }
        @Override public void onUploadTestFinished(double speed) { upload = speed; }
        @Override public void onTestFinished(SpeedTestResult r) { result = r; }
        @Override public void onTestInterrupted(String message) { failure = "interrupted:" + message; }
        @Override public void onTestFatalError(String message) { failure = "fatal:" + message; }
        @Override public void onTestWarning(String message) { events.add("warning:" + message); }
    }

    /**
     * Short runs with two threads each way keep a test within the await timeouts; type 0 is the
     * HTTP run, and 1 and 2 are the socket upload runs used in
     * uploadOverWebSocketAndServerSentEvents.
     */
    static SpeedTestOptions shortOptions(int type) {
        SpeedTestOptions options = new SpeedTestOptions();
        options.setDownloadTimeMs(1500);
        options.setUploadTimeMs(1500);
        options.setDownloadThreadsCount(2);
        options.setUploadThreadsCount(2);
        options.setSpeedTestType(type);
        return options;
    }

    /**
     * A fresh Recorder is installed before starting, so callbacks from an earlier run go to the
     * old one.
     */
    private Recorder run(Server server, SpeedTestOptions options) throws Exception {
        Recorder recorder = new Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(recorder);
        BradaniaSDK.SpeedTest.startTest(app(), server, options);
        assertTrue("speed test did not end", await(recorder::done, 60000));
        // The message shows the failure, the events seen and the server's requests, so a failed
        // run shows how far it got.
        assertNull(recorder.failure + " " + recorder.events + " " + speedServer.requests, recorder.failure);
        return recorder;
    }

    /** The server-list entry of the local speed-test server. */
    static Server listed(SpeedTestServer s) {
        Server server = new Server();
        server.Id = 1;
        server.Domain = s.getDomain();
        server.Scheme = s.getScheme();
        server.Script = "php";
        server.DownloadFolderPath = "/speedtest/";
        server.UploadFolderPath = "/speedtest/";
        return server;
    }

    @Test
    public void bestServerPingDownloadAndUploadOverHttp() throws Exception {
        speedServer = new SpeedTestServer(true);
        sdkServer = startSdkServer(speedServer);

        // An explicit server is passed, yet the events below must still include the best-server
        // search and ping stages.
        Recorder r = run(listed(speedServer), shortOptions(0));

        assertEquals(speedServer.getDomain(), r.result.getServer().Domain);
        assertTrue(r.events.containsAll(java.util.Arrays.asList("started", "finding", "ping", "download", "upload")));
        assertTrue(r.ping >= 0);
        assertTrue(r.download > 0 && r.upload > 0);
        assertTrue(r.result.getDownloadTransferredMb() > 0);
        assertTrue(speedServer.downloadedBytes.get() > 0 && speedServer.uploadedBytes.get() > 0);
    }

    @Test
    public void customHostAndPortTransfersAtItsRoot() throws Exception {
        speedServer = new SpeedTestServer(false);
        sdkServer = startSdkServer(speedServer);
        // The domain is "host:port", split into the two strings the host-and-port overload takes.
        String[] hostPort = speedServer.getDomain().split(":");
        Recorder recorder = new Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(recorder);
        BradaniaSDK.SpeedTest.startTest(app(), hostPort[0], hostPort[1], shortOptions(0));
        assertTrue("speed test did not end", await(recorder::done, 60000));
        assertNull(recorder.failure, recorder.failure);
        assertTrue(recorder.download > 0 && recorder.upload > 0);
        // The custom host carries no folder path, so the request lines are at the root instead of
        // under /speedtest/.
        assertTrue(speedServer.requests.contains("GET /image31.jpg") && speedServer.requests.contains("POST /upload.php"));
    }

    @Test
    public void uploadOverWebSocketAndServerSentEvents() throws Exception {
        speedServer = new SpeedTestServer(true);
        sdkServer = startSdkServer(speedServer);

        for (int type : new int[]{1, 2}) {
            // Compared with the count before each run, so the second type must upload bytes of its
            // own.
            long before = speedServer.uploadedBytes.get();
            Recorder r = run(listed(speedServer), shortOptions(type));
            assertTrue("type " + type, r.upload > 0);
            assertTrue(r.result.getUploadTransferredMb() > 0);
            assertTrue(speedServer.uploadedBytes.get() > before);
        }
        // Both socket endpoints must have been used over the two runs.
        assertTrue(speedServer.requests.contains("GET /server-ws/"));
        assertTrue(speedServer.requests.contains("GET /server-http/connect"));
    }

    @Test
    public void bestServerIsTheListedOneAndATestCanBeInterrupted() throws Exception {
        speedServer = new SpeedTestServer(true);
        sdkServer = startSdkServer(speedServer);
        final Server[] best = {null};
        // The array lets the lambda hand the server back to the test thread.
        BradaniaSDK.SpeedTest.getBestServer(app(), server -> best[0] = server);
        assertTrue(await(() -> best[0] != null, 10000));
        assertEquals(speedServer.getDomain(), best[0].Domain);

        Recorder r = new Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(r);
        SpeedTestOptions longRun = shortOptions(0);
        // A 30 s download keeps the test in the download stage long enough to interrupt it there.
        longRun.setDownloadTimeMs(30000);
        BradaniaSDK.SpeedTest.startTest(app(), longRun);
        assertTrue(await(() -> r.events.contains("download"), 20000));
        BradaniaSDK.SpeedTest.interruptTest();
        assertTrue(await(r::done, 10000));
        assertNull(r.result);
        // An interrupt must end with onTestInterrupted only, never with a result.
        assertTrue(r.failure, r.failure.startsWith("interrupted:"));
    }

    @Test
    public void unreachableServerListFailsTheFetch() throws Exception {
        // Starting and stopping the server at once leaves the URL property pointing at a port
        // where nothing listens.
        startSdkServer(null).stop();
        Recorder r = new Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(r);
        BradaniaSDK.SpeedTest.startTest(app(), shortOptions(0));
        assertTrue(await(r::done, 20000));
        assertEquals("fetch:12", r.failure);
    }

    @Test
    public void uploadCountsWhatTheServerConfirmsInWholeRequests() throws Exception {
        speedServer = new SpeedTestServer(false);
        // The upload size is class-wide, so this call and adjustUploadSize below also change it
        // for later uploads in the same JVM.
        UploadWorkerThread.setUploadSize(64 * 1024);
        UploadWorkerThread worker = new UploadWorkerThread(0, "http://" + speedServer.getDomain() + "/speedtest/upload.php?getId=1");
        worker.start();
        // The worker must be ready before uploading is switched on.
        assertTrue(await(worker::isReady, 5000));
        worker.setUploading(true);
        Thread.sleep(300);
        worker.stopTransfer();
        worker.join(5000);

        assertTrue(worker.isFinished());
        assertTrue(worker.getUploadedBytes() > 0);
        assertEquals(speedServer.uploadedBytes.get(), worker.getUploadedBytes());
        // Only whole requests the server confirmed are counted, so the total equals the server's
        // count and is a multiple of the 64 KiB request size.
        assertEquals(0, worker.getUploadedBytes() % (64 * 1024));

        // the next request size follows the measured speed (Mbps * 1024 * 16)
        UploadWorkerThread.adjustUploadSize(12 * 1024 * 16);
        // An argument of 196608 gives 512 KiB and one of 500 gives 8 KiB; the test pins both
        // sizes.
        assertEquals(512 * 1024, UploadWorkerThread.getUploadSize());
        UploadWorkerThread.adjustUploadSize(500);
        assertEquals(8 * 1024, UploadWorkerThread.getUploadSize());
    }

    @Test
    public void downloadWorkerKeepsRetryingAFailingConnectionUntilCompleted() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port that was free a moment ago and now
        // refuses connections.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        DownloadWorkerThread worker = new DownloadWorkerThread(0, "http://127.0.0.1:" + closedPort + "/speedtest/random.jpg?a=1");
        // every connect is refused at once; a small stack shows a retry that grows it
        Thread thread = new Thread(null, worker::run, "download", 256 * 1024);
        thread.start();
        // Four seconds of refused connects give the worker time to retry many times.
        thread.join(4000);
        // Setting completed ends the retry loop; the worker must then finish within the second
        // join.
        worker.completed = true;
        thread.join(5000);
        assertTrue(worker.isFinished());
    }

    @Test
    public void socketUploadWorkersStoppedBeforeTheCommandEnd() throws Exception {
        speedServer = new SpeedTestServer(true);
        for (BaseTransferThread worker : new BaseTransferThread[]{
                new WebSocketUploadWorker(0, speedServer.getDomain()), new SseUploadWorker(0, speedServer.getDomain())}) {
            worker.start();
            // Each worker is stopped as soon as it is ready, before any transfer ends, and must
            // still reach finished.
            assertTrue(await(worker::isReady, 10000));
            worker.stopTransfer();
            assertTrue(worker.getClass().getSimpleName(), await(worker::isFinished, 10000));
        }
    }
}
