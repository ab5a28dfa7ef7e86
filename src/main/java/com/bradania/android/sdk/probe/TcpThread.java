/*
 * Measures round trips over one TCP connection. A sender thread writes numbered fixed-size packets
 * at a fixed interval for the test duration and records their send times in a Sample array indexed
 * by packet id. A receiver thread reads framed replies and stamps the matching Sample with its
 * receive time and length. run connects, starts the receiver, then starts a PingThread toward the
 * gateway and the sender, and waits for the sender before stopping the rest and notifying the
 * listener. A failed write makes the sender reconnect with a fresh receiver, and the counters are
 * exposed through the TestParams accessors.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe.model.Sample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class TcpThread extends Thread implements AkamaiTest.TestParams {

    private String host, city;
    /**
     * The timeout, in milliseconds, serves as the connect and read timeout, extends the ping run
     * and sets the sender's final wait.
     */
    private int port, timeout = 10000, testDuration, sleep;
    /**
     * Null leaves the socket's Nagle setting at its default; it is only set when the Bundle holds
     * a tcpNoDelay key.
     */
    private Boolean tcpNoDelay = null;
    private short payloadLength;
    /**
     * Volatile so that the receiver thread sees run clearing this flag.
     */
    private volatile boolean running = true;
    /**
     * Indexed by packet id; ids start at 1, so slot 0 is never filled.
     */
    private Sample[] samples;

    private int invalidCount = 0, outOfOrderCount = 0, reconnectCount = 0;
    private int lostCount = 0;

    private OutputStream outputStream;
    private InputStream inputStream;
    private Socket socket;
    /**
     * Eight header bytes: a 4-byte id, a 2-byte marker and a 2-byte length.
     */
    private final int headerSize = 8;
    private AkamaiTest.TestFinishedListener listener;
    private long startTime, endTime;
    private PingThread pingThread;

    public TcpThread(Context context, Bundle params, AkamaiTest.TestFinishedListener listener) {
        this.listener = listener;

        // A null Bundle stores only the listener, leaving host, samples and pingThread unset.
        if (params == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        // The Bundle value wins, then the system property, then loopback.
        host = params.getString("host", System.getProperty("bradania.akamai.host", "127.0.0.1"));
        port = params.getInt("port", 9999);
        testDuration = params.getInt("testDuration", 120);
        sleep = params.getInt("sleep", 200);
        payloadLength = params.getShort("payloadLength", (short) 47);

        if (params.containsKey("tcpNoDelay")) {
            tcpNoDelay = params.getBoolean("tcpNoDelay", true);
        }

        city = params.getString("city", "");
        // The defaults give 1000 * 120 / 200 + 100 = 700 slots, more than the roughly 600 packets
        // one send per 200 ms can produce in 120 s.
        samples = new Sample[1000 * testDuration / sleep + 100];

        // These keys are written into the caller's Bundle so that ping spans the test plus the
        // timeout: with defaults, 130 pings and a 130000 ms deadline.
        params.putInt("pingCount", testDuration + timeout / 1000);
        params.putInt("pingDeadline", testDuration * 1000 + timeout);
        pingThread = new PingThread(appContext, params);
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            EDebug.l("AkamaiTCPTest::STARTED!");
            socket = new Socket();
            // Linger with zero makes close reset the connection at once instead of waiting for
            // unsent data.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(timeout);

            if (tcpNoDelay != null) {
                socket.setTcpNoDelay(tcpNoDelay);
            }

            // A connect failure lands in the catch, and the finally block still closes the socket
            // and notifies the listener.
            socket.connect(new InetSocketAddress(host, port), timeout);
            Thread receiverThread = new TcpReceiverThread();
            receiverThread.start();

            // start() already makes isAlive true, so this wait normally ends at once.
            while (!receiverThread.isAlive()) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleep(100);
            }

            // Ping starts only once the receiver is running, so the gateway pings overlap the TCP
            // measurement.
            pingThread.start();
            Thread senderThread = new TcpSenderThread();
            senderThread.start();
            // join returns after the sender's deadline plus its final timeout wait.
            senderThread.join();

            pingThread.stopPing();
            // The receiver sees this on its next loop pass; if it is blocked in read it wakes on
            // data, on the read timeout or on the socket close in finally.
            running = false;
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                EDebug.l(e);
            }

            if (pingThread != null) {
                pingThread.stopPing();
            }

            if (listener != null) {
                // false is passed both on success and on failure.
                listener.onFinished(false);
            }
        }
    }

    public class TcpSenderThread extends Thread {

        @Override
        public void run() {
            EDebug.l("SenderThread working...");
            final short payloadSize = payloadLength;
            ByteBuffer buff;
            byte[] payLoadInfo = new byte[]{(byte) 'N', (byte) 'Q'};

            try {
                // header: packet id (int), marker (2 bytes), payload length (short)
                buff = ByteBuffer.allocate(payloadSize + headerSize);
                // Little-endian applies to the id and the length; with the default payloadLength
                // of 47 each packet is 55 bytes, and bytes 8 to 54 stay zero.
                buff.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buff).position(4);
                // The casts to Buffer make position(int) link against Buffer's own method,
                // whatever the runtime's ByteBuffer declares.
                buff.put(payLoadInfo);
                ((Buffer) buff).position(6);
                // Marker and length are written once; each iteration rewrites only the id in bytes
                // 0 to 3.
                buff.putShort(payloadLength);
                outputStream = socket.getOutputStream();
                long deadline = System.currentTimeMillis() + testDuration * 1000;
                int id = 0;

                while (System.currentTimeMillis() < deadline) {
                    id++;

                    try {
                        // Stops before id would index past samples.
                        if (id >= samples.length) {
                            break;
                        }

                        ((Buffer) buff).position(0);
                        buff.putInt(id);
                        Sample sample = new Sample();
                        // Wall-clock time is kept for reporting, and the nano time is paired with
                        // receiveNanoTime for latency.
                        sample.sendTime = System.currentTimeMillis();
                        sample.sendNanoTime = System.nanoTime();
                        // The sample is stored before the write, so a fast reply always finds its
                        // slot filled.
                        samples[id] = sample;
                        // The whole backing array is sent regardless of the buffer position.
                        outputStream.write(buff.array());
                    } catch (Exception e) {
                        // Retries until a socket connects or the deadline passes; the packet whose
                        // write failed keeps a sample with no receive time.
                        do {
                            EDebug.l("@ TCP ERROR: " + e.getMessage());
                            reconnectCount++;
                            socket = null;

                            try {
                                EDebug.l("Reconnecting...");
                                socket = new Socket();

                                if (tcpNoDelay != null) {
                                    socket.setTcpNoDelay(tcpNoDelay);
                                }

                                socket.setSoLinger(true, 0);
                                socket.setSoTimeout(timeout);
                                socket.connect(new InetSocketAddress(host, port), timeout);
                                outputStream = socket.getOutputStream();
                                inputStream = socket.getInputStream();
                                // A fresh receiver is needed because each receiver keeps the
                                // socket that was current when it was created.
                                Thread receiverThread = new TcpReceiverThread();
                                receiverThread.start();

                                while (!receiverThread.isAlive()) {
                                    EDebug.l("Waiting for ReceiverThread...");
                                    NetworkUtils.sleep(100);
                                }

                                EDebug.l("Reconnecting...done");
                            } catch (UnknownHostException ex) {
                                EDebug.l(ex);
                                // An unknown host waits a full timeout before the next try, while
                                // other failures retry at once.
                                NetworkUtils.sleep(timeout);
                                socket = null;
                            } catch (Exception ex) {
                                EDebug.l(ex);
                                socket = null;
                            }
                        }
                        while (socket == null && System.currentTimeMillis() < deadline);
                    }

                    // The real period is this sleep plus the time the write took.
                    NetworkUtils.sleep(sleep);
                }

                // The final wait gives late replies time to arrive before run clears running.
                NetworkUtils.sleep(timeout);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    public class TcpReceiverThread extends Thread {

        /**
         * Captures the outer socket when the receiver is built, so a reconnect does not move an
         * existing receiver onto the new connection.
         */
        private final Socket receiverSocket = socket;

        @Override
        public void run() {
            try {
                EDebug.l("ReceiverThread working...");
                final InputStream in = receiverSocket.getInputStream();
                byte[] buff = new byte[1024];
                int maxNum = 0, totalSize = 0, size = 0, num;
                short id;
                long recvNanotime;

                while (running) {
                    // Partial reads accumulate at offset totalSize until all 8 header bytes are
                    // in.
                    while (totalSize < headerSize) {
                        size = in.read(buff, totalSize, headerSize - totalSize);

                        if (size == -1) {
                            break;
                        }

                        totalSize += size;
                    }

                    // End of stream ends the receiver quietly without closing its socket.
                    if (size == -1) {
                        break;
                    }

                    // wrap starts at offset 0, where the header was just read.
                    ByteBuffer header = ByteBuffer.wrap(buff);
                    header.order(ByteOrder.LITTLE_ENDIAN);
                    num = header.getInt();
                    id = header.getShort();
                    short length = header.getShort();
                    totalSize = 0;

                    // A reply longer than the current buffer gets a buffer of exactly that length.
                    if (length > buff.length) {
                        buff = new byte[length];
                    }

                    // The body overwrites the header bytes; only its length is used.
                    while (totalSize < length) {
                        size = in.read(buff, totalSize, length - totalSize);

                        if (size == -1) {
                            break;
                        }

                        totalSize += size;
                    }

                    if (size == -1) {
                        break;
                    }

                    // The time is taken after the whole body has arrived, so it includes the body
                    // transfer.
                    recvNanotime = System.nanoTime();
                    totalSize = 0;

                    // 16718 marks a reply from the server
                    if (id != 16718 || num >= samples.length) {
                        invalidCount++;
                        continue;
                    }

                    // A null slot means no packet was sent with that id.
                    Sample sample = samples[num];

                    if (sample != null) {
                        sample.responseLength = length;
                        sample.receiveNanoTime = recvNanotime;
                        samples[num] = sample;

                        // maxNum holds the highest id seen: a reply for 5 after 7 counts as out of
                        // order, and a repeat of the highest id does not.
                        if (maxNum > num) {
                            outOfOrderCount++;
                        } else {
                            maxNum = num;
                        }
                    } else {
                        invalidCount++;
                    }
                }
            } catch (Exception e) {
                // Any failure, including the read timeout after 10000 ms of silence, ends the
                // receiver and closes its socket, so the sender's next write fails and triggers a
                // reconnect.
                EDebug.l(e.getMessage());

                try {
                    if (receiverSocket != null) {
                        receiverSocket.close();
                    }
                } catch (Exception ex) {
                    EDebug.l(ex.getMessage());
                }
            }

            EDebug.l("ReceiverThread stopped");
        }
    }

    @Override
    public String getProtocol() {
        return "TCP";
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public Integer getCount() {
        // Reports the test duration in seconds.
        return testDuration;
    }

    @Override
    public Integer getPacketSize() {
        // Reports the socket timeout in milliseconds.
        return timeout;
    }

    @Override
    public Integer getTtl() {
        // Reports the payload length.
        return (int) payloadLength;
    }

    @Override
    public Integer getInterval() {
        return sleep;
    }

    @Override
    public Integer getMaxLatency() {
        // Reports replies with a wrong marker, an id past the array or an id that was never sent.
        return invalidCount;
    }

    @Override
    public Integer getTimeout() {
        // Reports how many reconnect attempts were made.
        return reconnectCount;
    }

    @Override
    public Integer getRetries() {
        return 0;
    }

    @Override
    public Integer getLimit() {
        return lostCount;
    }

    @Override
    public Sample[] getSamples() {
        return samples;
    }

    @Override
    public Integer getSize() {
        // Reports out-of-order replies.
        return outOfOrderCount;
    }

    @Override
    public TreeMap<Integer, String> getResponses() {
        // Ping output from the gateway, which is null when routerPing disabled pinging.
        return pingThread.getResults();
    }

    @Override
    public String getTestId() {
        // Reports the city taken from the Bundle.
        return city;
    }
}
