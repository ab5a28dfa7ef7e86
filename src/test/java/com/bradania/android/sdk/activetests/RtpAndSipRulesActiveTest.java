/*
 * Feeds RtpUtil.calculateQoS hand-built arrival maps and checks the loss, jitter, order, stall and
 * MOS figures it derives. It then checks that SipMessageFactory builds INVITE and BYE requests
 * with their headers and parses only responses whose code and reason it knows. Arrivals are
 * packets keyed by sequence number, each serialized and parsed back before being paired with its
 * arrival time in nanoseconds.
 */
package com.bradania.android.sdk.activetests;

import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.VoIP.Rtp.RtpPacket;
import com.bradania.android.sdk.VoIP.Rtp.RtpQoSResult;
import com.bradania.android.sdk.VoIP.Rtp.RtpUtil;
import com.bradania.android.sdk.VoIP.Rtp.VoipTestSession.RtpControlData;
import com.bradania.android.sdk.VoIP.sip.SipMessageFactory;
import com.bradania.android.sdk.VoIP.sip.SipResponseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** The rules the VoIP results rest on: RTP loss, jitter, stalls and MOS, and the SIP messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtpAndSipRulesActiveTest {
    /**
     * Nanoseconds per millisecond; arrival times are given in ms and stored in ns.
     */
    private static final long MS = 1_000_000L;

    /** PCMU packet seq with its media timestamp (160 samples a packet), arriving at arrivalMs. */
    private static void arrive(Map<Integer, RtpControlData> arrivals, int seq, long arrivalMs) throws Exception {
        // Timestamps step 160 per packet, so at the 8000 passed to calculateQoS below each packet
        // is 20 ms of media; packet 4, for example, has timestamp 480.
        RtpPacket sent = new RtpPacket(PayloadType.PCMU, 0, null, seq, (seq - 1) * 160L, 7);
        // Going through toByteArray and the byte constructor makes the parsing code supply the
        // fields calculateQoS reads.
        arrivals.put(seq, new RtpControlData(new RtpPacket(sent.toByteArray()), arrivalMs * MS));
    }

    @Test
    public void lostPacketsCountAsLossBreakTheRunAndLowerTheMos() throws Exception {
        Map<Integer, RtpControlData> arrivals = new HashMap<>();
        arrive(arrivals, 1, 0);
        arrive(arrivals, 2, 20);
        // Packet 3 never arrives; the others keep 20 ms spacing that matches their timestamps, so
        // transit never changes and jitter stays 0.
        arrive(arrivals, 4, 60);
        arrive(arrivals, 5, 80);

        // One of the five expected packets is missing: 1 / 5 = 20 percent loss.
        RtpResult r = RtpUtil.calculateQoS(arrivals, 1, 8000, 5, 40f).toRtpResult();

        assertEquals(4, r.getReceivedPackets());
        assertEquals(20f, r.getPacketLoss(), 0.001f);
        assertEquals(0, r.getMaxJitter());
        // The gap splits the arrivals into runs 1-2 and 4-5, one break and a longest run of 2.
        assertEquals(1, r.getOutOfOrder());
        assertEquals(2, r.getMaxSequential());
        assertEquals(0, r.getNumberOfStalls());
        // R = 93.2 - (40 + 0 + 10) / 40 - 20 * 2.5 = 41.95
        assertEquals(2.16f, r.getMos(), 0.011f);
    }

    @Test
    public void lateArrivalRaisesJitterAndCountsAStall() throws Exception {
        Map<Integer, RtpControlData> arrivals = new HashMap<>();
        arrive(arrivals, 1, 0);
        // Packet 2 carries 20 ms of media time but arrives 136 ms in.
        arrive(arrivals, 2, 136);

        RtpQoSResult q = RtpUtil.calculateQoS(arrivals, 1, 8000, 2, 0f);
        RtpResult r = q.toRtpResult();

        // 136 ms after a 20 ms frame: transit 116 ms, jitter 116 / 16 = 7.25 ms
        assertEquals(7, r.getMaxJitter());
        // The mean covers both packets, the first with jitter 0: (0 + 7.25) / 2 = 3.625, reported
        // as 3.
        assertEquals(3, r.getMeanJitter());
        assertEquals(1, r.getNumberOfStalls());
        assertEquals(36, r.getAvgStallTime());
        // Both expected packets arrived, so loss is 0 even though one was late.
        assertEquals(0f, q.getPacketLossPercentage(), 0.001f);
        // effective latency 0 + 2 * 3.625 + 10 = 17.25, R = 93.2 - 0.43
        assertEquals(4.4f, r.getMos(), 0.011f);
    }

    @Test
    public void inviteAndByeCarryTheirHeaders() {
        String invite = SipMessageFactory.createInvite("alice <sip:alice@home>", "bob <sip:bob@home>", "SIP/2.0/UDP h:5060").serialize();
        assertTrue(invite.startsWith("INVITE sip:bob@home SIP/2.0\r\n"));
        assertTrue(invite.contains("FROM: alice <sip:alice@home>\r\n"));
        assertTrue(invite.contains("TO: bob <sip:bob@home>\r\n"));
        assertTrue(invite.contains("VIA: SIP/2.0/UDP h:5060\r\n"));
        assertTrue(invite.contains("Content-Length: 0"));
        assertTrue(SipMessageFactory.createBye("a", "b <sip:b@x>", "v").serialize().startsWith("BYE sip:b@x SIP/2.0\r\n"));
    }

    @Test
    public void responsesAreParsedByCodeAndReason() {
        // The parser accepts the mixed-case "To:" header here, while the built requests above
        // write it as "TO:".
        SipResponseMessage ringing = SipMessageFactory.parseResponse("SIP/2.0 180 Ringing\r\nTo: bob <sip:bob@home>;tag=1\r\nContent-Length: 0\r\n\r\n");
        assertEquals(SipResponseMessage.ResponseCode.RINGING, ringing.getInner());
        assertEquals("bob <sip:bob@home>;tag=1", ringing.getTo());
        assertEquals(SipResponseMessage.ResponseCode.OK, SipMessageFactory.parseResponse("SIP/2.0 200 OK\r\n\r\n").getInner());
        // A response the class serializes itself parses back to the same code.
        assertEquals(SipResponseMessage.ResponseCode.TRYING, SipMessageFactory.parseResponse(new SipResponseMessage(SipResponseMessage.ResponseCode.TRYING).serialize()).getInner());

        // The reason must match the code. 200 with RINGING is rejected, as are the unknown code
        // 486, a non-numeric code and an empty string, each giving null.
        assertNull(SipMessageFactory.parseResponse("SIP/2.0 200 RINGING\r\n"));
        assertNull(SipMessageFactory.parseResponse("SIP/2.0 486 Busy Here\r\n"));
        assertNull(SipMessageFactory.parseResponse("SIP/2.0 abc OK\r\n"));
        assertNull(SipMessageFactory.parseResponse(""));
    }
}
