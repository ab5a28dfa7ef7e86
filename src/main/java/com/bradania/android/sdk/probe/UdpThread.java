/*
 * Measures round trips with UDP datagrams, following the TCP test's flow without reconnecting. A
 * sender thread sends numbered fixed-size packets at a fixed interval and records send times in a
 * Sample array indexed by id. A receiver thread, sharing the same DatagramSocket, stamps the
 * matching Sample with its receive time and reply length. run starts the receiver, a PingThread
 * toward the gateway and the sender, then waits for the sender before clearing running and
 * notifying the listener. Send and receive errors are counted instead of ending the test.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.probe.model.Sample;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class UdpThread extends Thread implements AkamaiTest.TestParams {

    private String host, city;
    private int port, timeout = 10000, testDuration, sleep;
    private short payloadLength;
    private volatile boolean running = true;
    private DatagramSocket socket;
    private Sample[] samples;

    private int invalidCount = 0, outOfOrderCount = 0;
    private int lostCount = 0, sendErrorCount = 0;

    private AkamaiTest.TestFinishedListener listener;
    private long startTime, endTime;
    private PingThread pingThread;

    public UdpThread(AkamaiTest akamaiTest, Context context, Bundle params, AkamaiTest.TestFinishedListener listener) {
        this.listener = listener;

        // Without a Bundle or a context, only the listener is stored.
        if (params == null || context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        host = params.getString("host", System.getProperty("bradania.akamai.host", "127.0.0.1"));
        port = params.getInt("port", 9999);
        // Defaults of 360 s and 25 ms give 1000 * 360 / 25 + 100 = 14500 sample slots.
        testDuration = params.getInt("testDuration", 360);
        sleep = params.getInt("sleep", 25);
        payloadLength = params.getShort("payloadLength", (short) 47);
        city = params.getString("city", "");
        samples = new Sample[1000 * testDuration / sleep + 100];

        // With defaults this gives 370 pings and a 370000 ms deadline.
        params.putInt("pingCount", testDuration + timeout / 1000);
        params.putInt("pingDeadline", testDuration * 1000 + timeout);
        pingThread = new PingThread(appContext, params);
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            // Bound to an ephemeral local port; both threads use this one socket.
            socket = new DatagramSocket();
            Thread receiverThread = new UdpReceiverThread();
            receiverThread.start();

            while (!receiverThread.isAlive()) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleep(100);
            }

            pingThread.start();
            Thread senderThread = new UdpSenderThread();
            senderThread.start();
            senderThread.join();

            pingThread.stopPing();
            running = false;
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            // Clearing the flag here too ends the receiver loop even when run failed partway.
            running = false;

            if (socket != null) {
                // Closing unblocks a pending receive, and that error is not counted because
                // running is already false.
                socket.close();
            }

            if (pingThread != null) {
                pingThread.stopPing();
            }

            listener.onFinished(false);
        }
    }

    public class UdpSenderThread extends Thread {

        @Override
        public void run() {
            EDebug.l("SenderThread working...");
            final short payloadSize = payloadLength;
            ByteBuffer buff;
            byte[] payLoadInfo = new byte[]{(byte) 'N', (byte) 'Q'};

            try {
                // The host is resolved once; a failure ends the sender before anything is sent.
                InetAddress address = InetAddress.getByName(host);
                // header: packet id (int), marker (2 bytes), payload length (short)
                buff = ByteBuffer.allocate(payloadSize + 8);
                buff.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buff).position(4);
                buff.put(payLoadInfo);
                ((Buffer) buff).position(6);
                buff.putShort(payloadLength);
                long deadline = System.currentTimeMillis() + testDuration * 1000;
                int id = 0;

                while (System.currentTimeMillis() < deadline) {
                    id++;

                    if (id >= samples.length) {
                        break;
                    }

                    ((Buffer) buff).position(0);
                    buff.putInt(id);
                    byte[] data = buff.array();
                    DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
                    Sample sample = new Sample();
                    sample.sendTime = System.currentTimeMillis();
                    sample.sendNanoTime = System.nanoTime();
                    // The sample is stored before sending, so a failed send still leaves a sample
                    // with no receive time.
                    samples[id] = sample;

                    try {
                        socket.send(packet);
                    } catch (Exception e) {
                        EDebug.l(e, "@ UDP Exception");
                        // A send failure is counted and the loop keeps its pace.
                        sendErrorCount++;
                    }

                    NetworkUtils.sleep(sleep);
                }

                // Waits one timeout so that late replies are received before run clears running.
                NetworkUtils.sleep(timeout);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    public class UdpReceiverThread extends Thread {

        @Override
        public void run() {
            try {
                // One 1024-byte packet is reused for every receive.
                DatagramPacket recvPacket = new DatagramPacket(new byte[1024], 1024);
                EDebug.l("ReceiverThread working...");

                int num, maxNum = 0;
                short id;
                long recvNanotime;

                while (running) {
                    try {
                        // No socket timeout is set, so this blocks until a datagram arrives or the
                        // socket closes.
                        socket.receive(recvPacket);
                        recvNanotime = System.nanoTime();
                    } catch (Exception e) {
                        EDebug.l(e, "@ UDP Exception");

                        // Receive errors share sendErrorCount, and only those that happen while
                        // the test is still running are counted.
                        if (running) {
                            sendErrorCount++;
                        }

                        continue;
                    }

                    // The header is read from the start of the data array, whatever length the
                    // datagram had.
                    ByteBuffer header = ByteBuffer.wrap(recvPacket.getData());
                    header.order(ByteOrder.LITTLE_ENDIAN);
                    num = header.getInt();
                    id = header.getShort();
                    short length = header.getShort();

                    // 16718 marks a reply from the server
                    if (id == 16718 && num < samples.length) {
                        Sample sample = samples[num];

                        if (sample != null) {
                            sample.responseLength = length;
                            sample.receiveNanoTime = recvNanotime;
                            samples[num] = sample;

                            // A reply for id 5 after id 7 counts as out of order.
                            if (maxNum > num) {
                                outOfOrderCount++;
                            } else {
                                maxNum = num;
                            }
                        } else {
                            invalidCount++;
                        }
                    } else {
                        invalidCount++;
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    @Override
    public String getProtocol() {
        return "UDP";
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
        return testDuration;
    }

    @Override
    public Integer getPacketSize() {
        return timeout;
    }

    @Override
    public Integer getTtl() {
        return (int) payloadLength;
    }

    @Override
    public Integer getInterval() {
        return sleep;
    }

    @Override
    public Integer getMaxLatency() {
        return invalidCount;
    }

    @Override
    public Integer getTimeout() {
        // UDP never reconnects, so this is always 0.
        return 0;
    }

    @Override
    public Integer getRetries() {
        // Reports send failures plus receive failures that happened while running.
        return sendErrorCount;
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
        return outOfOrderCount;
    }

    @Override
    public TreeMap<Integer, String> getResponses() {
        // Null when routerPing disabled pinging.
        return pingThread.getResults();
    }

    @Override
    public String getTestId() {
        return city;
    }
}
