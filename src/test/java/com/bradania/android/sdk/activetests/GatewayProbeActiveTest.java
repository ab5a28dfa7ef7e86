/*
 * Checks the worker's TCP and UDP latency streams against the local echo reflector. Each test
 * enqueues the worker as unique work with the stream settings, waits until it succeeds, and reads
 * the single log the worker posted to the SDK's server at /logA. The reflector counts the packets
 * it sees and can drop replies, so the number of latencies logged is compared with what it
 * received. Set-up starts the SDK's server with an empty server list, makes this machine the Wi-Fi
 * gateway and installs a fresh WorkManager before any work is queued.
 */
package com.bradania.android.sdk.activetests;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.bradania.android.sdk.Workers.AkamaiWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import server.bradania.BradaniaServer;
import server.probe.EchoServer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;
import static org.junit.Assert.*;

/** AkamaiWorker's latency streams (TcpThread, UdpThread, with PingThread beside them) against the local reflector. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GatewayProbeActiveTest {
    private EchoServer reflector;
    private BradaniaServer sdkServer;

    @Before
    public void setUp() throws Exception {
        reflector = new EchoServer();
        sdkServer = startSdkServer(null);
        gatewayOnThisMachine();
        Configuration config = new Configuration.Builder().setDefaultProcessName(android.app.Application.getProcessName()).build();
        // Replacing the delegate gives each test its own WorkManager, so unique work from an
        // earlier test cannot satisfy this one's wait.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @After
    public void tearDown() {
        reflector.stop();
        sdkServer.stop();
    }

    /** Runs AkamaiWorker for one second of stream and gives the log it sent. */
    private JSONObject runStream(String protocol) throws Exception {
        Data input = new Data.Builder().putString("protocol", protocol).putString("host", "127.0.0.1")
                .putInt("port", reflector.getPort()).putInt("testDuration", 1).putInt("sleep", 100)
                .putBoolean("routerPing", false).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AkamaiWorker.class).setInputData(input).build();
        // REPLACE cancels any earlier request of the same unique name, so the state polled below
        // belongs to this request.
        WorkManager.getInstance(app()).enqueueUniqueWork("akamai", ExistingWorkPolicy.REPLACE, request);
        boolean done = await(() -> {
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("akamai").get();
            // Only SUCCEEDED ends the wait; a failed run keeps polling until the 30 s timeout and
            // then fails the assertion.
            return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
        }, 30000);
        // The message carries the work infos, the logs received so far and the reflector's TCP/UDP
        // counts, to show where a failed run stopped.
        assertTrue(WorkManager.getInstance(app()).getWorkInfosForUniqueWork("akamai").get() + " " + sdkServer.received("/logA") + " " + reflector.tcpPackets + "/" + reflector.udpPackets, done);
        List<String> logs = sdkServer.received("/logA");
        // Exactly one log is expected per run; an extra post from the worker fails here.
        assertEquals(1, logs.size());
        return new JSONObject(logs.get(0));
    }

    @Test
    public void tcpStreamIsEchoedAndLogged() throws Exception {
        JSONObject log = runStream("tcp");
        assertEquals("TCP", log.getString("Protocol"));
        assertEquals("127.0.0.1", log.getString("Host"));
        // one packet every 100 ms for a second, each answered
        assertTrue(log.getJSONArray("Latencies").length() >= 8);
        // Every packet the reflector saw was answered and logged once, so the counts match
        // exactly.
        assertEquals(log.getJSONArray("Latencies").length(), reflector.tcpPackets.get());
    }

    @Test
    public void udpStreamIsEchoedAndLogged() throws Exception {
        reflector.dropEvery = 4;
        JSONObject log = runStream("udp");
        assertEquals("UDP", log.getString("Protocol"));
        int answered = log.getJSONArray("Latencies").length();
        // With dropEvery 4 one packet in four goes unanswered; for 10 sent, 10 - 10 / 4 = 8
        // latencies are expected, the division rounding down.
        assertEquals(reflector.udpPackets.get() - reflector.udpPackets.get() / 4, answered);
    }

    @Test
    public void unreachableStreamHostStillLogsAnEmptyRun() throws Exception {
        // The reflector is closed before the run, so no packet is answered; the worker must still
        // succeed and post its log.
        reflector.stop();
        JSONObject log = runStream("tcp");
        assertEquals(0, log.getJSONArray("Latencies").length());
    }
}
