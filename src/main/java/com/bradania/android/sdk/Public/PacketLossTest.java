/*
 * Measures UDP packet loss against a probe server. startTest resets the static counters, opens a
 * socket and starts two threads: a sender that sends numbered datagrams tagged with a fresh UUID,
 * and a receiver that parses the replies. The getters compute download and upload loss percentages
 * from the shared static counters, so they can be read while the test runs or after stopTest has
 * shut down the threads and socket. Only the next startTest clears the counters.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import com.bradania.android.sdk.network.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

public class PacketLossTest {

    private static final String cloudFlareServerUrl = "udp-probe.example";
    private static int packetClientReceivedCount = 0;
    /**
     * Server counts are overwritten from each reply, while the client counts are incremented by
     * the threads.
     */
    private static int packetServerReceivedCount = 0;
    private static int packetServerSendCount = 0;
    private static int packetClientSendCount = 0;
    private static DatagramSocket socket;
    private static InetAddress serverAddress;
    private static int maxPacketsCount = 250;
    private static Integer port;
    private static String testUUID;
    private static String testServerUrl;
    private static ReceiverThread receiverThread;
    private static SenderThread senderThread;

    public static Double getPacketLossDL() {
        // Download loss compares the server's reported send count with the replies received: 250
        // sent and 240 received gives 100 × 10 / 250 = 4.0. It is null before any reply and for
        // results above 100, such as the infinity produced by a reported send count of 0.
        if(packetClientReceivedCount == 0) return null;

        double res = 100.0 * Math.abs(packetServerSendCount - packetClientReceivedCount) / packetServerSendCount;

        if (res > 100) {
            return null;
        } else {
            return res;
        }
    }

    public static Double getPacketLossUL() {
        // Upload loss compares packets this client sent with the server's reported received count,
        // so 250 sent and 245 received gives 2.0. It still needs at least one reply, because the
        // guard checks the client received count.
        if(packetClientReceivedCount == 0) return null;

        double res = 100.0 * Math.abs(packetClientSendCount - packetServerReceivedCount) / packetClientSendCount;

        if (res > 100) {
            return null;
        } else {
            return res;
        }
    }

    public static Double getPacketLoss() {

        // Averages the two directions, so 4.0 and 2.0 give 3.0; the result is null if either
        // direction is unavailable.
        Double dl = getPacketLossDL();
        Double ul = getPacketLossUL();

        if(dl == null || ul == null) return null;


        return (dl + ul)/2;
    }

    public static void startTest(Context context, String serverUrl, Integer maxPackets, Integer port) {
        maxPacketsCount = maxPackets;
        testServerUrl = serverUrl;
        PacketLossTest.port = port;
        testUUID = UUID.randomUUID().toString();

        packetClientReceivedCount = 0;
        packetServerReceivedCount = 0;
        packetServerSendCount = 0;
        packetClientSendCount = 0;

        // Closing the old socket first makes a receiver blocked in receive throw, since an
        // interrupt alone does not unblock a plain DatagramSocket.
        if(socket != null) {
            socket.close();
        }

        if(senderThread != null) senderThread.interrupt();
        if(receiverThread != null) receiverThread.interrupt();

        try {
            // The socket binds to any free local port. If getByName fails to resolve the host, the
            // failure is only logged and neither thread is started.
            socket = new DatagramSocket();
            serverAddress = InetAddress.getByName(serverUrl);

            senderThread = new SenderThread();
            senderThread.start();

            receiverThread = new ReceiverThread();
            receiverThread.start();

        } catch (Exception e) {
            EDebug.l(e.toString());
        }

    }

    public static void stopTest() {
        // Interrupting stops the sender at its next loop check. The receiver leaves its loop once
        // the socket is closed here and it sees the interrupt.
        if(senderThread != null) {
            senderThread.interrupt();
            senderThread = null;
        }
        if(receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        if(socket != null) {
            socket.close();
            socket = null;
        }
    }

    public static class SenderThread extends Thread {
        private SenderThread() {
        }

        @Override
        public void run() {

            // Sends one datagram per iteration, for maxPacketsCount iterations unless interrupted.
            // A failed send is logged, not counted and skips the NetworkUtils.sleep call, and the
            // loop moves on to the next number.
            for (int i = 0; i < maxPacketsCount; i++) {
                if (isInterrupted()) {
                    break;
                }

                // For i = 7 the payload is "SCv1|" + testUUID + "|007". %03d pads to three digits,
                // and indices from 1000 up print in full.
                String message = "SCv1|" + testUUID + "|" + String.format("%03d", i);
                byte[] sendData = message.getBytes();

                DatagramPacket sendPacket = new DatagramPacket(sendData,
                        sendData.length, serverAddress, port);

                try {
                    socket.send(sendPacket);
                    packetClientSendCount++;
                    NetworkUtils.sleep(50L);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }

    public static class ReceiverThread extends Thread {
        private ReceiverThread() {
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                // Datagrams longer than 2048 bytes are cut to the buffer size, and the text is
                // decoded with the platform default charset.
                byte[] buffer = new byte[2048];
                DatagramPacket receivePacket = new DatagramPacket(buffer, 2048);

                try {
                    socket.receive(receivePacket);

                    String message = new String(buffer, 0, receivePacket.getLength());

                    // The pipe is escaped because split takes a regex. Fields 3 and 4 become the
                    // server received and send counts. A reply with fewer than five fields, or a
                    // non-numeric field, throws, is logged and leaves every counter unchanged.
                    String[] vals = message.split("\\|");

                    packetServerReceivedCount = Integer.parseInt(vals[3]);
                    packetServerSendCount = Integer.parseInt(vals[4]);
                    packetClientReceivedCount++;
                } catch (Exception e) {
                    EDebug.l(e);
                }

            }
        }
    }
}
