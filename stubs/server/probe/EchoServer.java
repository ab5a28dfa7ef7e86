// Stand-in for the measurement SDK's (com.bradania) UDP/TCP test reflectors, which can't be had: one port
// number on 127.0.0.1, taken for both UDP and TCP. UDP: "SCv1|test|seq" (PacketLossTest) is answered with
// "SCv1|test|seq|<received>|<sent>", the server's running counts for that test; "TWAMPv1|..." (PacketLossTwamp)
// comes back unchanged; a latency-stream packet (int id, marker "NQ", short length, payload, little-endian;
// AkamaiTest's UdpThread) comes back with the reply marker "NA". TCP: the same latency-stream packets
// (TcpThread) are echoed the same way. UDP answers can be held back replyDelayMs (link latency) and every
// n-th one lost on the way back (dropEvery, counted as sent), to make delay and loss.
package server.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EchoServer {
    /** UDP and TCP packets taken. */
    public final AtomicInteger udpPackets = new AtomicInteger();
    public final AtomicInteger tcpPackets = new AtomicInteger();
    /** When above 0, the answer to every n-th UDP packet is lost on its way back. */
    public volatile int dropEvery = 0;
    /** Delay of each UDP answer, in ms. */
    public volatile int replyDelayMs = 0;

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Map<String, int[]> lossCounts = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public EchoServer() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket u = null;
        ServerSocket t = null;
        for (int attempt = 0; t == null && attempt < 20; attempt++) {
            u = new DatagramSocket(new InetSocketAddress(loopback, 0));
            try {
                t = new ServerSocket(u.getLocalPort(), 50, loopback);
            } catch (IOException taken) {
                u.close();
            }
        }
        if (t == null) {
            throw new IOException("no free port for UDP and TCP");
        }
        udp = u;
        tcp = t;
        start(this::udpLoop);
        start(this::tcpLoop);
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    public void stop() {
        running = false;
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "EchoServer");
        t.setDaemon(true);
        t.start();
    }

    private void udpLoop() {
        byte[] buffer = new byte[65535];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                int n = udpPackets.incrementAndGet();
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                String text = new String(data, StandardCharsets.ISO_8859_1);
                byte[] reply;
                if (text.startsWith("SCv1|")) {
                    String[] f = text.split("\\|");
                    int[] counts = lossCounts.computeIfAbsent(f[1], k -> new int[2]);
                    synchronized (counts) {
                        counts[0]++;
                        counts[1]++;
                        reply = (f[0] + "|" + f[1] + "|" + f[2] + "|" + counts[0] + "|" + counts[1]).getBytes(StandardCharsets.ISO_8859_1);
                    }
                } else {
                    reply = isStreamPacket(data) ? answer(data) : data;
                }
                if (dropEvery > 0 && n % dropEvery == 0) {
                    continue;
                }
                if (replyDelayMs > 0) {
                    Thread.sleep(replyDelayMs);
                }
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException | InterruptedException e) {
                // closed by stop()
            }
        }
    }

    private void tcpLoop() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                start(() -> tcpEcho(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void tcpEcho(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (running && readFully(in, header, header.length)) {
                int length = (header[6] & 0xFF) | (header[7] & 0xFF) << 8;
                byte[] packet = new byte[8 + length];
                System.arraycopy(header, 0, packet, 0, 8);
                byte[] payload = new byte[length];
                if (!readFully(in, payload, length)) {
                    break;
                }
                System.arraycopy(payload, 0, packet, 8, length);
                tcpPackets.incrementAndGet();
                out.write(isStreamPacket(packet) ? answer(packet) : packet);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static boolean isStreamPacket(byte[] data) {
        return data.length >= 8 && data[4] == 'N' && data[5] == 'Q';
    }

    /** The packet with the reply marker "NA". */
    private static byte[] answer(byte[] data) {
        byte[] reply = data.clone();
        reply[5] = 'A';
        return reply;
    }

    private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int off = 0;
        while (off < length) {
            int n = in.read(buffer, off, length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }
}
