/*
 * Runs a UDP echo test. A parameter string is parsed into host, port and packet count. A send
 * thread then sends numbered, timestamped packets while a receive thread reads replies until a
 * deadline. Both threads share the socket, two atomic counters and two lists. The calling thread
 * sleeps for the same wait period, reads that shared state, and builds a "|key=value" result with
 * counts, loss percentage, round-trip times, jitter and run lengths of consecutive sequence
 * numbers.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.transfer.UploadWorkerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 *  Simple TWAMP-like packet loss test over UDP.
 *
 *  Numbered packets are sent to the host, the echoed packets are read back and
 *  packet loss, round trip times, jitter and ordering are reported.
 *
 *  packet data format: TWAMPv1|sequenceNumber|timestampSend|payload
 */
public class PacketLossTwamp {


    /**
     * Splits the input on a literal "|" and reads only the host=, port= and packetCount= pieces.
     * Unknown pieces are ignored, and missing ones keep the defaults of port 2112 and one packet.
     * For example "host=h|port=9000|packetCount=20" runs 20 packets to h:9000. A number that fails
     * to parse, or any other exception, returns "|ERROR".
     */
    public static String runTest(String params ) {
        try {
            String host = "";
            Integer port = 2112;
            Integer packetCount = 1;
            String[] paramsArray = params.split(Pattern.quote("|"));
            for (String params1 : paramsArray) {
                if (params1.startsWith("host=")) {
                    host = params1.substring(5);
                }
                if (params1.startsWith("port=")) {
                    port = Integer.parseInt(params1.substring(5));
                }
                if (params1.startsWith("packetCount=")) {
                    packetCount = Integer.parseInt(params1.substring(12));
                }
            }

            return runTest(host, packetCount, port);

        } catch (Exception e) {
        }
        return "|ERROR";

    }

    /**
     * Returns "|ERROR" when no reply arrived; otherwise the string starts with "|PacketsSend=". If
     * an exception is thrown, the socket is closed and whatever part of the result was already
     * built is returned, which may be empty.
     */
    public static String runTest(String host, Integer packetCount, Integer port) {

        String result = "";
        DatagramSocket openedSocket = null;

        try {

            long timeStart = System.currentTimeMillis();
            // The wait grows with the packet count to cover the 50 ms spacing between sends plus
            // one extra second. For example, 20 packets give 1000 + 20 * 50 = 2000 ms.
            long waitResultPeriod = 1000 + packetCount * 50;

            AtomicInteger sendCount = new AtomicInteger();
            AtomicInteger receivedCount = new AtomicInteger();
            List<Integer> sequences = new ArrayList<>();
            List<Long> results = new ArrayList<>();

            InetAddress address = InetAddress.getByName(host);
            DatagramSocket socket = new DatagramSocket();
            openedSocket = socket;

            Thread sendThread = new Thread(() -> {
                for (int i = 0; i < packetCount; i++) {

                    // The send time in milliseconds travels inside the packet, so the receiver can
                    // compute the round-trip time from the reply alone. The sequence number is
                    // formatted to at least three digits, for example "007". The tail is the
                    // result of generatePayload(10).
                    String data1 = "TWAMPv1" + "|" + String.format("%03d", i) + "|" + System.currentTimeMillis() + "|" + UploadWorkerThread.generatePayload(5 * 2);

                    DatagramPacket packet1 = new DatagramPacket(data1.getBytes(), data1.getBytes().length, address, port);
                    try {
                        socket.send(packet1);
                        sendCount.getAndIncrement();
                        // NetworkUtils.sleep(50L) is called after each send, which sets the 50 ms
                        // per packet used in the wait period. A failed send is passed to EDebug.l
                        // and is not counted in sendCount.
                        NetworkUtils.sleep(50L);

                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
            });
            sendThread.start();

            Thread receiveThread = new Thread(() -> {
                while (true) {
                    try {

                        // The deadline is checked only between receives, measured from timeStart,
                        // which was taken before the socket was opened.
                        if (System.currentTimeMillis() - timeStart < waitResultPeriod) {

                            byte[] buf1 = new byte[2048];
                            DatagramPacket packet1 = new DatagramPacket(buf1, buf1.length);
                            try {

                                socket.receive(packet1);
                                String dataWitResponseTime = new String(buf1, 0, packet1.getLength());
                                // The reply is split on "|", and fields 1 and 2 are read as the
                                // sequence number and the send time, so the host must return the
                                // sent layout. A reply that does not parse throws, is passed to
                                // EDebug.l, and is not counted.
                                String[] dataWitResponseTimeParams = dataWitResponseTime.split("\\|");
                                sequences.add(Integer.parseInt(dataWitResponseTimeParams[1]));
                                results.add((System.currentTimeMillis() - Long.parseLong(dataWitResponseTimeParams[2])));
                                receivedCount.getAndIncrement();

                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        } else {
                            break;
                        }

                    } catch (Exception e) {
                    }
                }
            });
            receiveThread.start();

            // The main thread does not join the worker threads; it reads the counters and lists
            // after sleeping for the same period the receiver uses as its deadline.
            Thread.sleep(waitResultPeriod);

            // When no reply was received, the result is only "|ERROR", with no statistics.
            if (receivedCount.get() <= 0) {
                result += "|ERROR";
                socket.close();
                return result;
            }

            result += "|PacketsSend=" + sendCount.get();
            // Loss is the difference between sent and received, as a percentage of sent and capped
            // at 100. For example, 20 sent and 17 received give 3 * 100.0 / 20 = 15.0. The
            // absolute value keeps the figure non-negative even when more replies arrive than were
            // sent.
            result += "|PacketLoss=" + min(abs(sendCount.get() - receivedCount.get()) * 100.0 / sendCount.get(), 100.0);
            result += "|PacketLossCount=" + abs(sendCount.get() - receivedCount.get());

            String resultsString = "";
            for (Long res : results) {
                // Each round-trip time is followed by ":", so 12, 15 and 11 ms become "12:15:11:".
                resultsString += res + ":";
            }
            result += "|RTT=" + resultsString;

            // For round-trip times 12, 15 and 11, the differences 3 and 4 sum to 7 over 2 pairs,
            // giving 3.5. Because a pair is used only when the previous value is above 0, a
            // round-trip time of 0 ms starts a new pair.
            long lastValue = -1;
            long sum = 0;
            int countSum = 0;
            for (Long res : results) {
                if (lastValue > 0) {
                    sum += abs(res - lastValue);
                    countSum++;
                }
                lastValue = res;
            }
            // The jitter is the mean absolute difference between consecutive RTTs. With only one
            // RTT countSum stays 0 and the jitter is reported as 0.
            result += "|Jitter=" + (countSum > 0 ? sum * 1.0 / countSum : 0.0);


            // currentSequence holds the next expected sequence number, starting at 0. Each
            // mismatch counts as out of order and closes the current run. Only runs longer than 1
            // enter the minimum. For example, 0,1,2,5,6,3 gives OutOfOrderCount=2, MinSequential=2
            // (run 5,6) and MaxSequential=3 (run 0,1,2). A first packet other than 0 already
            // counts as out of order.
            int count = 0;
            int currentSequence = 0;
            int maxSequence = 0;
            int minSequence = 0;
            int outOfOrderCount = 0;
            for (int seq : sequences) {

                if (seq != currentSequence) {
                    outOfOrderCount++;
                    if (count > 1) {
                        if (minSequence == 0) {
                            minSequence = count;
                        } else {
                            minSequence = min(count, minSequence);
                        }
                    }
                    count = 0;
                    currentSequence = seq;
                }
                count++;
                currentSequence++;

                maxSequence = max(count, maxSequence);

            }

            // The last run is closed here under the same rule, because the loop closes a run only
            // when a later mismatch occurs.
            if (count > 1) {
                if (minSequence == 0) {
                    minSequence = count;
                } else {
                    minSequence = min(count, minSequence);
                }
            }
            result += "|OutOfOrderCount=" + outOfOrderCount;
            result += "|MinSequential=" + minSequence;
            result += "|MaxSequential=" + maxSequence;


            socket.close();

        } catch (Exception e) {
            EDebug.l(e.toString());
            if (openedSocket != null) {
                openedSocket.close();
            }
        }

        return result;
    }
}
