/*
 * Drives two APIs. PacketLossTest runs in the background between startTest and stopTest and
 * exposes its losses through static getters. PacketLossTwamp.runTest runs synchronously and
 * returns a pipe-separated key=value string. The reflector's dropEvery leaves every n-th reply
 * unanswered and udpPackets counts what reached it, so the expected figures follow from those two
 * values.
 */
package com.bradania.android.sdk.activetests;

import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.PacketLossTwamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import server.probe.EchoServer;

import static com.bradania.android.sdk.activetests.ActiveTestSupport.*;
import static org.junit.Assert.*;

/** PacketLossTest and PacketLossTwamp against the local UDP reflector. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketLossActiveTest {
    private EchoServer reflector;

    @Before
    public void setUp() throws Exception {
        reflector = new EchoServer();
    }

    @After
    public void tearDown() {
        // Stopping after each test also ends a run a test left going, such as the one in
        // noRepliesGiveNoResult, before the reflector closes.
        PacketLossTest.stopTest();
        reflector.stop();
    }

    /**
     * Splits "a=1|b=2" into {a=1, b=2}; parts with no '=' or with '=' first are skipped, so
     * "|ERROR" gives an empty map.
     */
    private static Map<String, String> fields(String result) {
        Map<String, String> map = new HashMap<>();
        for (String part : result.split("\\|")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return map;
    }

    @Test
    public void startStopAndResultsCountBothDirections() throws Exception {
        reflector.dropEvery = 3;
        PacketLossTest.startTest(app(), "127.0.0.1", 20, reflector.getPort());
        // Waiting until the reflector has counted all 20 packets, then 200 ms more, lets the last
        // answers come back before the run stops.
        assertTrue(await(() -> reflector.udpPackets.get() >= 20, 5000));
        Thread.sleep(200);
        PacketLossTest.stopTest();

        // all 20 reached the reflector; 6 of its 20 answers were lost on the way back
        assertEquals(0.0, PacketLossTest.getPacketLossUL(), 0.001);
        assertEquals(30.0, PacketLossTest.getPacketLossDL(), 0.001);
        // The overall figure expected is the mean of the two directions: (0 + 30) / 2 = 15.
        assertEquals(15.0, PacketLossTest.getPacketLoss(), 0.001);
    }

    @Test
    public void noRepliesGiveNoResult() throws Exception {
        reflector.stop();
        PacketLossTest.startTest(app(), "127.0.0.1", 3, reflector.getPort());
        Thread.sleep(300);
        // With no answers the getter gives null, not a loss of 100 percent.
        assertNull(PacketLossTest.getPacketLoss());
    }

    @Test
    public void twampReportsLossRoundTripsAndOrder() {
        reflector.dropEvery = 5;
        // The reply delay gives each answer a measurable round trip, so the RTT and jitter fields
        // hold measured values.
        reflector.replyDelayMs = 3;
        Map<String, String> r = fields(PacketLossTwamp.runTest("host=127.0.0.1|port=" + reflector.getPort() + "|packetCount=10"));

        // With every fifth answer dropped, 2 of 10 are lost, giving 20.0 percent and eight RTT
        // values joined by ':'.
        assertEquals("10", r.get("PacketsSend"));
        assertEquals("2", r.get("PacketLossCount"));
        assertEquals("20.0", r.get("PacketLoss"));
        assertEquals(8, r.get("RTT").split(":").length);
        // answers 4 and 9 lost: runs 0-3 and 5-8, one break
        assertEquals("1", r.get("OutOfOrderCount"));
        assertEquals("4", r.get("MaxSequential"));
        assertNotNull(r.get("Jitter"));
    }

    @Test
    public void twampWithOneReplyStillReportsJitterAndOrder() {
        Map<String, String> r = fields(PacketLossTwamp.runTest("host=127.0.0.1|port=" + reflector.getPort() + "|packetCount=1"));

        // A single answer leaves no pair of round trips to compare, so jitter is 0.0 and the only
        // run has length 1.
        assertEquals("0", r.get("PacketLossCount"));
        assertEquals("0.0", r.get("Jitter"));
        assertEquals("1", r.get("MaxSequential"));
    }

    @Test
    public void twampWithoutReflectorIsAnError() {
        reflector.stop();
        // With nothing answering, runTest gives just the error marker, with no key=value fields
        // before it.
        assertEquals("|ERROR", PacketLossTwamp.runTest("host=127.0.0.1|port=" + reflector.getPort() + "|packetCount=2"));
    }
}
