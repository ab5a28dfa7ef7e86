// Stand-in for the measurement SDK's (com.bradania) VoIP test peer, which can't be had: three UDP ports in a
// row on 127.0.0.1. SIP (getSipPort): INVITE is answered "100 Trying", "180 Ringing", "200 OK", BYE "200 OK".
// RTP (getRtpPort): after "VOIP_TEST_START|{json}|" every RTP packet is noted and sent back (the peer's stream
// to the caller); "VOIP_TEST_FINISHED|ssrc|rtt|" is answered "VOIP_RESULT|{json}|" with the loss, jitter,
// order, stalls and MOS of the stream it received. RTT (getRtpPort() - 1): "VOIP_RTT|id|seq|ns" comes back
// with the time it spent here in ns appended. dropEvery (1 in n) drops RTP packets to make loss.
package server.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoipPeer {
    public final AtomicInteger invites = new AtomicInteger();
    public final AtomicInteger byes = new AtomicInteger();
    public final AtomicInteger rtpPackets = new AtomicInteger();
    public volatile int dropEvery = 0;
    /** The last VOIP_RESULT sent. */
    public volatile String lastResult;

    private final DatagramSocket rtt;
    private final DatagramSocket rtp;
    private final DatagramSocket sip;
    private volatile boolean running = true;
    private final List<long[]> arrivals = new ArrayList<>();
    private long delayMs = 20;
    private int sampleRate = 8000;
    private int expected = 0;

    public VoipPeer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Random random = new Random();
        DatagramSocket[] s = null;
        for (int attempt = 0; s == null && attempt < 50; attempt++) {
            int base = 20000 + random.nextInt(40000);
            List<DatagramSocket> opened = new ArrayList<>();
            try {
                for (int i = 0; i < 3; i++) {
                    opened.add(new DatagramSocket(new InetSocketAddress(loopback, base + i)));
                }
                s = opened.toArray(new DatagramSocket[0]);
            } catch (IOException taken) {
                for (DatagramSocket d : opened) {
                    d.close();
                }
            }
        }
        if (s == null) {
            throw new IOException("no three free UDP ports");
        }
        rtt = s[0];
        rtp = s[1];
        sip = s[2];
        start(this::sipLoop);
        start(this::rtpLoop);
        start(this::rttLoop);
    }

    public int getSipPort() {
        return sip.getLocalPort();
    }

    public int getRtpPort() {
        return rtp.getLocalPort();
    }

    public void stop() {
        running = false;
        rtt.close();
        rtp.close();
        sip.close();
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "VoipPeer");
        t.setDaemon(true);
        t.start();
    }

    private static String text(DatagramPacket p) {
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).trim();
    }

    private static void send(DatagramSocket socket, String text, SocketAddress to) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private void sipLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                sip.receive(p);
                String request = text(p);
                StringBuilder headers = new StringBuilder();
                for (String line : request.split("\r?\n")) {
                    String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim().toUpperCase(Locale.US) : "";
                    if (name.equals("VIA") || name.equals("FROM") || name.equals("TO") || name.equals("CALL-ID") || name.equals("CSEQ")) {
                        headers.append(line.trim()).append("\r\n");
                    }
                }
                String tail = headers + "Content-Length: 0\r\n\r\n";
                if (request.startsWith("INVITE")) {
                    invites.incrementAndGet();
                    send(sip, "SIP/2.0 100 Trying\r\n" + tail, p.getSocketAddress());
                    send(sip, "SIP/2.0 180 Ringing\r\n" + tail, p.getSocketAddress());
                    send(sip, "SIP/2.0 200 OK\r\n" + tail, p.getSocketAddress());
                } else if (request.startsWith("BYE")) {
                    byes.incrementAndGet();
                    send(sip, "SIP/2.0 200 OK\r\n" + tail, p.getSocketAddress());
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void rttLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                rtt.receive(p);
                long received = System.nanoTime();
                String request = text(p);
                if (request.startsWith("VOIP_RTT|")) {
                    send(rtt, request + "|" + (System.nanoTime() - received), p.getSocketAddress());
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void rtpLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                rtp.receive(p);
                long received = System.nanoTime();
                byte[] data = p.getData();
                if (p.getLength() >= 12 && (data[0] & 0xC0) == 0x80) {
                    int n = rtpPackets.incrementAndGet();
                    if (dropEvery > 0 && n % dropEvery == 0) {
                        continue;
                    }
                    int seq = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                    long ts = (data[4] & 0xFFL) << 24 | (data[5] & 0xFFL) << 16 | (data[6] & 0xFFL) << 8 | (data[7] & 0xFFL);
                    synchronized (arrivals) {
                        arrivals.add(new long[]{seq, ts, received});
                    }
                    rtp.send(new DatagramPacket(data, p.getLength(), p.getSocketAddress()));
                    continue;
                }
                String command = text(p);
                if (command.startsWith("VOIP_TEST_START|")) {
                    synchronized (arrivals) {
                        arrivals.clear();
                        delayMs = number(command, "delayMs", 20);
                        sampleRate = (int) number(command, "sampleRate", 8000);
                        expected = (int) (number(command, "callDuration", 0) / Math.max(1, delayMs));
                    }
                } else if (command.startsWith("VOIP_TEST_FINISHED|")) {
                    String[] f = command.split("\\|");
                    float roundTrip = f.length > 2 ? Float.parseFloat(f[2]) : 0f;
                    lastResult = "VOIP_RESULT|" + quality(Math.max(0f, roundTrip)) + "|";
                    send(rtp, lastResult, p.getSocketAddress());
                }
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or a malformed command
            }
        }
    }

    private static long number(String json, String key, long def) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*([0-9.]+)").matcher(json);
        return m.find() ? (long) Double.parseDouble(m.group(1)) : def;
    }

    /**
     * Quality of the received stream: RFC 3550 interarrival jitter (ms), packets out of order,
     * runs of consecutive sequence numbers, gaps over 100 ms (stalls), loss against the expected
     * count and a MOS from the simplified E-model with the caller's round-trip time (ms).
     */
    private String quality(float roundTripMs) {
        List<long[]> list;
        int expectedCount;
        int rate;
        synchronized (arrivals) {
            list = new ArrayList<>(arrivals);
            expectedCount = expected > 0 ? expected : arrivals.size();
            rate = sampleRate;
        }
        double jitter = 0, maxJitter = 0, sumJitter = 0, stallExcess = 0;
        int outOfOrder = 0, stalls = 0, run = 0, minRun = 0, maxRun = 0;
        long maxSeq = -1, maxDeltaNs = 0;
        for (int i = 0; i < list.size(); i++) {
            long[] a = list.get(i);
            if (i > 0) {
                long[] b = list.get(i - 1);
                double gapMs = (a[2] - b[2]) / 1e6;
                double mediaMs = (a[1] - b[1]) * 1000.0 / rate;
                double d = Math.abs(gapMs - mediaMs);
                maxDeltaNs = Math.max(maxDeltaNs, (long) (d * 1e6));
                jitter += (d - jitter) / 16.0;
                maxJitter = Math.max(maxJitter, jitter);
                sumJitter += jitter;
                if (gapMs > 100) {
                    stalls++;
                    stallExcess += gapMs - 100;
                }
            }
            if (a[0] < maxSeq) {
                outOfOrder++;
            }
            if (i > 0 && a[0] == list.get(i - 1)[0] + 1) {
                run++;
            } else {
                if (run > 1) {
                    minRun = minRun == 0 ? run : Math.min(minRun, run);
                }
                run = 1;
            }
            maxRun = Math.max(maxRun, run);
            maxSeq = Math.max(maxSeq, a[0]);
        }
        if (run > 1) {
            minRun = minRun == 0 ? run : Math.min(minRun, run);
        }
        int received = list.size();
        double meanJitter = received > 0 ? sumJitter / received : 0;
        double lossPercent = expectedCount > 0 ? Math.max(0, 100.0 * (expectedCount - received) / expectedCount) : 0;
        double effectiveLatency = roundTripMs + meanJitter * 2 + 10;
        double id = effectiveLatency < 160 ? effectiveLatency / 40 : (effectiveLatency - 120) / 10;
        double r = 93.2 - id - lossPercent * 2.5;
        double mos = r < 0 ? 1 : r < 100 ? 1 + 0.035 * r + 0.000007 * r * (r - 60) * (100 - r) : 4.5;
        return String.format(Locale.US, "{\"maxJitter\":%d,\"meanJitter\":%d,\"skew\":0,\"maxDelta\":%d,\"outOfOrder\":%d,"
                        + "\"receivedPackets\":%d,\"minSequential\":%d,\"maxSequential\":%d,\"numberOfStalls\":%d,"
                        + "\"avgStallTime\":%d,\"numPackets\":%d,\"MOS\":%.2f}",
                (long) maxJitter, (long) meanJitter, maxDeltaNs / 1_000_000, outOfOrder, received, minRun == 0 ? maxRun : minRun,
                maxRun, stalls, stalls == 0 ? 0 : (long) (stallExcess / stalls), expectedCount, mos);
    }
}
