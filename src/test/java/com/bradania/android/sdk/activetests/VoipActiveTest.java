/*
 * Drives the SDK's VoIP call test against a local SIP/RTP peer, which each test starts and points
 * the SDK at through system properties before any call, alongside an SDK server that collects
 * uploaded logs. A Recorder listener gathers progress, the task result or a fatal error, and each
 * test waits for the result or the error before checking call counts, per-call RTP packet counts
 * and the peer's own INVITE and BYE counters. One test stops the peer first to see calls fail.
 */
package com.bradania.android.sdk.activetests;

import com.bradania.android.sdk.BradaniaSDK;
import com.bradania.android.sdk.Public.IVoIPTestListener;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.VoIPCallResult;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.bradania.BradaniaServer;
import server.probe.VoipPeer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;
import static org.junit.Assert.*;

/** BradaniaSDK.VoIPTest against the local SIP/RTP peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VoipActiveTest {
    private VoipPeer peer;
    private BradaniaServer sdkServer;

    @Before
    public void setUp() throws Exception {
        peer = new VoipPeer();
        // These properties are read when the SDK places a call, so they must be set before
        // startTest; the peer's ports are chosen when it is created.
        System.setProperty("bradania.voip.host", "127.0.0.1");
        System.setProperty("bradania.voip.sip_port", String.valueOf(peer.getSipPort()));
        System.setProperty("bradania.voip.rtp_port", String.valueOf(peer.getRtpPort()));
        // No speed server is needed here, so startSdkServer gets null.
        sdkServer = startSdkServer(null);
    }

    @After
    public void tearDown() {
        peer.stop();
        sdkServer.stop();
    }

    /**
     * Fields are volatile because the SDK calls back on its own threads while await polls from the
     * test thread; lastProgress starts at -1 so a missing progress callback cannot pass as 0.
     */
    static class Recorder implements IVoIPTestListener {
        volatile VoIPCallTaskResult result;
        volatile String error;
        volatile int lastProgress = -1;

        @Override public void onProgress(int progress) { lastProgress = progress; }
        @Override public void onResult(VoIPCallTaskResult r) { result = r; }
        @Override public void onFatalError(String message) { error = message; }
    }

    @Test
    public void callsAreSetUpStreamedAndMeasured() throws Exception {
        Recorder r = new Recorder();
        // Two calls of 600 ms each with PCMU; the 600 ms sets the 30-packet expectation below.
        BradaniaSDK.VoIPTest.startTest(app(), "127.0.0.1", 600, 2, 5000, PayloadType.PCMU, r);
        // Either callback ends the wait, so a fatal error shows up in the assertNull below rather
        // than as a timeout.
        assertTrue(await(() -> r.result != null || r.error != null, 20000));
        assertNull(r.error);

        assertEquals(100, r.lastProgress);
        assertEquals(2, r.result.getCallSetupSuccessCount());
        assertEquals(2, r.result.getCallCompletionSuccessCount());
        for (VoIPCallResult call : r.result.getCallResultList()) {
            assertEquals(VoIPCallResult.VoIPCallResultState.OK, call.getResultState());
            // 600 ms of 20 ms PCMU frames: 30 packets each way, all back on this machine
            assertEquals(30, call.getDownloadRtpResult().getNumPackets());
            assertEquals(30, call.getDownloadRtpResult().getReceivedPackets());
            assertEquals(30, call.getUploadRtpResult().getReceivedPackets());
            assertTrue(call.getDownloadRtpResult().getMos() > 4f);
        }
        // Each call must have sent exactly one INVITE to set it up and one BYE to end it.
        assertEquals(2, peer.invites.get());
        assertEquals(2, peer.byes.get());
        // The log upload to /logc happens after the result, so it gets its own wait.
        assertTrue(await(() -> !sdkServer.received("/logc").isEmpty(), 5000));
    }

    @Test
    public void defaultCallGoesToTheConfiguredHost() throws Exception {
        Recorder r = new Recorder();
        // Uses the SDK's defaults, with the host taken from the bradania.voip.host property set in
        // setUp.
        BradaniaSDK.VoIPTest.startTest(app(), r);
        // The longer wait covers three default calls.
        assertTrue(await(() -> r.result != null || r.error != null, 40000));
        assertEquals(3, r.result.getTaskCallAttemptCount());
        assertEquals(PayloadType.G723_2, r.result.getTaskPayloadType());
        // Every default attempt reached the local peer.
        assertEquals(3, peer.invites.get());
    }

    @Test
    public void unansweredCallsFail() throws Exception {
        // Stopping the peer first means the INVITE gets no answer.
        peer.stop();
        Recorder r = new Recorder();
        BradaniaSDK.VoIPTest.startTest(app(), "127.0.0.1", 300, 1, 1000, PayloadType.PCMU, r);
        assertTrue(await(() -> r.result != null || r.error != null, 10000));
        assertEquals(0, r.result.getCallSetupSuccessCount());
        // With no setup the call cannot end in the OK state.
        assertNotEquals(VoIPCallResult.VoIPCallResultState.OK, r.result.getCallResultList().get(0).getResultState());
    }
}
