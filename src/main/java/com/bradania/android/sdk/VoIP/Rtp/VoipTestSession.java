/*
 * Runs one two-way voice-quality test against a control host. It streams RTP packets with random
 * payload to the host, records the RTP packets that come back, and collects the host's own figures
 * for the upstream stream. runVoipTest announces the test with VOIP_TEST_START carrying the codec
 * settings and streams through UdpStreamSender. It then sends VOIP_TEST_FINISHED with the average
 * round-trip time measured by a worker on a second socket. Downstream figures come from
 * calculateQoS on the recorded arrivals. Upstream figures arrive as VOIP_RESULT and set
 * resultReceived, which ends both the RTT worker and the closing wait.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.network.NetworkUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VoipTestSession {

    /**
     * Set by the receiver thread, polled by the RTT worker and by the closing wait in runVoipTest,
     * and cleared at the start of each run.
     */
    private boolean resultReceived = false;
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private HashMap<String, Object> results = new HashMap<>();

    /**
     * Round-trip samples in ms, added by the RTT worker; each run makes a fresh list.
     */
    private List<Float> rttSamples;

    /**
     * Blocks until the upstream result arrives or timeoutMillis has passed since the start, then
     * closes both sockets. The DL result is stored even when streaming fails.
     */
    public void runVoipTest(final InetAddress controlHost, final int controlPort, final Integer audioPort, final PayloadType payloadType, final long rtpInitialSeqNum, final int synchSource, final long callDuration, final long timeoutMillis) throws SocketException {

        final Map<Integer, RtpControlData> pktArrivals = new HashMap<>();
        rttSamples = new ArrayList<>();

        final DatagramSocket rtpSocket = new DatagramSocket();
        final DatagramSocket controlSocket = new DatagramSocket();

        final long start = System.currentTimeMillis();
        final int clockRate = payloadType.getSampleRate();
        final float bitsPerSample = payloadType.getBitsPerSample();
        final long packetDeltaMillis = payloadType.getDelayMs();

        resultReceived = false;

        // Samples per packet equal clockRate divided by packets per second. Example: 8000 Hz and
        // 20 ms give 8000 / 50 = 160. A delay of 0 or above 1000 ms makes a divisor zero and
        // throws ArithmeticException, and delays that don't divide 1000 round the packet rate
        // down.
        final long samplesPerInterval = clockRate / (1000 / packetDeltaMillis);

        final Random rand = new Random();
        // One packet object is mutated and reused for every send, starting at the initial sequence
        // number with RTP timestamp 0.
        final RtpPacket rtpPacket = new RtpPacket(payloadType, 0, new long[]{}, (int) rtpInitialSeqNum, 0L, synchSource);

        // Example: a 10,000 ms call at 20 ms per packet gives 500 packets, which is also the
        // expected count for the downstream loss figure.
        final int packetCount = (int) (callDuration / packetDeltaMillis);
        final UdpStream.StreamConfig streamConfig = new UdpStream.StreamConfig(rtpSocket, controlHost, controlPort, packetCount, packetDeltaMillis, timeoutMillis, TimeUnit.MILLISECONDS);
        streamConfig.setAudioPort(audioPort);
        final int samplesPerPacket = (int) samplesPerInterval;
        // Example: 160 samples at 16 bits give 320 payload bytes.
        final int payloadBytes = (int) (samplesPerInterval * (bitsPerSample / 8.0f));

        UdpStream.PacketHandler packetHandler = new UdpStream.PacketHandler() {

            @Override
            public boolean writePacket(DataOutputStream stream, int sequenceNr, byte[] bytes) throws IOException {
                // Each call after the first advances the sequence number by 1 and the timestamp by
                // one frame of samples, so this relies on one call per index in rising order. Only
                // the first packet carries the marker bit.
                if (sequenceNr > 0) {
                    rtpPacket.incrementSequenceNumber(1);
                    rtpPacket.incrementTimestamp((long) samplesPerPacket);
                    rtpPacket.setMarker(false);
                } else {
                    rtpPacket.setMarker(true);
                }

                // Random payload of the size of one audio frame
                byte[] payload = new byte[payloadBytes];
                rand.nextBytes(payload);
                rtpPacket.setPayload(payload);

                stream.write(rtpPacket.toByteArray());

                return true;
            }

            @Override
            public boolean onPacketReceived(DatagramPacket datagramPacket) {
                final long receivedNanos = System.nanoTime();
                byte[] receivedBytes = datagramPacket.getData();
                // getData returns the whole receive buffer, zero padding included, and commands
                // are matched by substring.
                String recCommand = new String(receivedBytes);
                if (recCommand.contains("VOIP_TEST_START") || recCommand.contains("VOIP_RESULT")) {
                    VoipTestSession.this.onCommandResponse(recCommand);
                    // Commands return false so they are not counted as received RTP packets.
                    return false;
                }
                try {
                    RtpPacket rtpReceived = new RtpPacket(receivedBytes);

                    // A repeated sequence number replaces the earlier arrival, so a duplicate
                    // counts once.
                    pktArrivals.put(rtpReceived.getSequenceNumber(), new RtpControlData(rtpReceived, receivedNanos));
                    return true;
                } catch (Exception e) {
                    EDebug.l(e);
                }
                return false;
            }
        };

        // Holds the average RTT in ms, despite its name. It stays -1 with no samples, and
        // calculateQoS then skips MOS because of its delay >= 0 check.
        float mos = -1f;

        // A failure here is logged, and the downstream result below is still computed.
        try {
            final UdpStreamSender streamSender = new UdpStreamSender(streamConfig, packetHandler);

            JSONObject json = new JSONObject();
            json.put("payloadType", payloadType.getValue());
            json.put("ssrc", synchSource);
            json.put("delayMs", packetDeltaMillis);
            json.put("sampleRate", clockRate);
            json.put("bitsPerSample", bitsPerSample);
            json.put("timeoutMs", timeoutMillis);
            json.put("callDuration", callDuration);

            final String testStartCommand = "VOIP_TEST_START|" + json.toString() + "|";
            final String testFinishedCommand = "VOIP_TEST_FINISHED|" + synchSource + "|";

            // The RTT worker runs on its own socket alongside the stream.
            startRttWorker(controlSocket, controlHost, controlPort, timeoutMillis);

            streamSender.sendRequest(testStartCommand);

            try {
                streamSender.sendStream();
            } catch (Exception ex) {
                EDebug.l(ex);
            }

            // Example: samples of 40 and 44 ms average to 42 ms.
            if (rttSamples != null && !rttSamples.isEmpty()) {
                float avg = 0;
                for (Float sample : rttSamples) {
                    avg += sample;
                }
                avg /= rttSamples.size();
                mos = avg;
            }

            // The average RTT, or -1 without samples, is the last field of the finish command.
            streamSender.sendRequest(testFinishedCommand + mos + "|");

        } catch (Exception e) {
            EDebug.l(e);
        }

        // The average RTT serves as the delay input of the MOS estimate.
        RtpQoSResult result = RtpUtil.calculateQoS(pktArrivals, rtpInitialSeqNum, clockRate, packetCount, mos);
        EDebug.l("Incoming (DL) voice stream: " + result);
        results.put("DL", result.toRtpResult());

        // The wait is measured from the test start, so it ends at once if streaming already used
        // up timeoutMillis.
        final long endTime = start + timeoutMillis;

        try {
            while (System.currentTimeMillis() < endTime && !resultReceived) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
        }

        // Closing the RTP socket is what stops the receiver thread the sender started.
        if (streamConfig.socket != null)
            streamConfig.socket.close();
        controlSocket.close();
    }

    /**
     * Sends a VOIP_RTT probe at most once a second to controlPort - 1 and turns each valid reply
     * into an RTT sample. It runs until the upstream result arrives or timeoutMillis passes, and a
     * send failure or interrupt ends it early.
     */
    private void startRttWorker(final DatagramSocket socket, final InetAddress controlHost, final int controlPort, final long timeoutMillis) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String dataString = "";
                String testId = UUID.randomUUID().toString();
                final int remotePort = controlPort - 1;
                String request;
                String[] parts;
                long receivedNanos, sentNanos, delay;
                final long start = System.currentTimeMillis();
                final long TIMEOUT = timeoutMillis;
                try {
                    long endTime = start + TIMEOUT;
                    long rttDelay = 0;
                    long sentTime = 0;
                    int sequenceNumber = 0;
                    while (!isResultReceived() && System.currentTimeMillis() < endTime) {
                        long now = System.currentTimeMillis();
                        if (now - sentTime >= 1000) {
                            // The probe carries a random test id, a running counter and the send
                            // time from System.nanoTime, which the reply echoes back in field 3.
                            request = "VOIP_RTT|" + testId + "|" + (++sequenceNumber) + "|" + System.nanoTime();
                            byte[] sendData = new byte[1024];
                            byte[] data = request.getBytes();
                            System.arraycopy(data, 0, sendData, 0, data.length);

                            DatagramPacket sendPacket;
                            if (!socket.isConnected()) {
                                sendPacket = new DatagramPacket(sendData, sendData.length, controlHost, remotePort);
                            } else {
                                sendPacket = new DatagramPacket(sendData, sendData.length);
                            }
                            socket.send(sendPacket);
                            sentTime = System.currentTimeMillis();

                            try {
                                // The reply is received into the same buffer that was sent
                                DatagramPacket receivePacket = new DatagramPacket(sendData, sendData.length);
                                // The receive waits at most one probe interval, so a lost probe or
                                // reply does not stop later probes.
                                socket.setSoTimeout(1000);
                                socket.receive(receivePacket);
                                receivedNanos = System.nanoTime();
                                dataString = new String(sendData).trim();
                                if (dataString.contains("VOIP_RTT")) {
                                    try {
                                        parts = dataString.split("\\|");
                                        // Field 4 is a delay in ns that is taken off the round
                                        // trip. Example: sent at 1,000,000,000, received at
                                        // 1,045,000,000 and a delay of 5,000,000 give 40,000,000
                                        // ns, or 40.0 ms. A reply with fewer than five fields
                                        // throws and is only logged.
                                        sentNanos = Long.parseLong(parts[3]);
                                        delay = Long.parseLong(parts[4]);
                                        rttDelay = receivedNanos - sentNanos - delay;
                                        float rtt = rttDelay / 1000f / 1000f;
                                        rtt = NetworkUtils.roundFloat(rtt, 2);
                                        EDebug.l("startRtcpWorker(): packet received -> VOIP_RTT:: r:" + receivedNanos + " | s:" + sentNanos + " | d:" + delay + " | rtt:" + rtt);
                                        rttSamples.add(rtt);
                                    } catch (Exception ex) {
                                        EDebug.l(ex);
                                    }
                                }
                            } catch (Exception receiveTimeout) {
                                EDebug.l(receiveTimeout);
                            }
                        }
                        // The short sleep keeps the loop from spinning between probes.
                        Thread.sleep(50);
                    }
                } catch (Exception e) {

                    EDebug.l(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Only VOIP_RESULT changes state: field 1 is parsed by Gson into an RtpQoSResult, stored under
     * UL, and resultReceived is set. VOIP_TEST_START replies are only logged.
     */
    private void onCommandResponse(String str) {
        try {
            // trim also strips the buffer's zero padding, since those characters lie below the
            // space character.
            str = str.trim();
            EDebug.l("receivedCmdResponse() -> " + str);
            if (str.contains("VOIP_RESULT")) {
                str = str.split("\\|")[1];
                RtpQoSResult testResult = gson.fromJson(str, RtpQoSResult.class);
                EDebug.l("Outgoing (UL) voice stream: " + testResult);
                results.put("UL", testResult.toRtpResult());
                resultReceived = true;
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }


    private boolean isResultReceived() {
        return resultReceived;
    }

    /**
     * Returns the live map, not a copy; UL is present only if the host's result arrived in time.
     */
    public HashMap<String, Object> getResults() {
        return results;
    }

    /**
     * Pairs a parsed RTP packet with its arrival time from System.nanoTime, so only differences
     * between arrival times have meaning.
     */
    public static final class RtpControlData {
        public RtpControlData(RtpPacket rtpPacket, long receivedNs) {
            this.rtpPacket = rtpPacket;
            this.receivedNs = receivedNs;
        }

        RtpPacket rtpPacket;
        long receivedNs;

        @Override
        public String toString() {
            return "RtpControlData{" +
                    "receivedNs=" + receivedNs +
                    ", rtpPacket=" + rtpPacket +
                    '}';
        }
    }
}
