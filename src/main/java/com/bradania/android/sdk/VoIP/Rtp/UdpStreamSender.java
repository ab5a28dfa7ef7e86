/*
 * Sends a paced stream of handler-built datagrams on one socket while a background thread receives
 * on that same socket. sendStream resets the counters and starts the receiver. It then waits out
 * the packet delay, has the handler write packet sentCount into a reused buffer, and sends it. It
 * stops once both the sent count and the count of received packets the handler accepted reach
 * packetCount, or when a timeout, an interrupt or an I/O error ends it. The receiver thread
 * outlives sendStream and stops only when the socket is closed. sendRequest sends one text command
 * on the same socket.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdpStreamSender implements UdpStream {

    UdpStream.PacketHandler handler;
    UdpStream.StreamConfig config;
    /**
     * Governs only the send loop; the receiver thread does not read it.
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    int sentCount = 0;
    /**
     * Incremented by the receiver thread and read by the send loop to decide when to stop.
     */
    int receivedCount = 0;

    public UdpStreamSender(UdpStream.StreamConfig streamConfig, UdpStream.PacketHandler handler) {
        this.config = streamConfig;
        this.handler = handler;
    }

    public DatagramSocket sendStream() throws InterruptedException, TimeoutException {
        EDebug.l("UdpStreamSender::UDP Stream: " + config);
        sentCount = 0;
        receivedCount = 0;
        running.set(true);
        startReceiver();

        // Get a reference to the DataOutputStream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        final long delay = TimeUnit.MILLISECONDS.convert(config.packetDelay, config.timeUnit);
        final long start = System.currentTimeMillis();
        final long TIMEOUT = TimeUnit.MILLISECONDS.convert(config.timeout, config.timeUnit);
        // A timeout of 0 or less leaves endTime at 0, which turns the timeout check off.
        final long endTime = TIMEOUT > 0 ? start + TIMEOUT : 0;
        long lastSent = 0;

        while (running.get()) {
            if (Thread.interrupted()) {
                running.set(false);
                throw new InterruptedException();
            }

            if (endTime > 0 && endTime < System.currentTimeMillis()) {
                running.set(false);
                throw new TimeoutException();
            }

            if (sentCount < config.packetCount) {
                baos.reset();
                // lastSent starts at 0, so the first packet goes out without waiting. Example: a
                // 20 ms delay and 5 ms since the last send give a 15 ms spin.
                long sentTime = System.currentTimeMillis() - lastSent;
                long waitTime = sentTime > delay ? 0 : delay - sentTime;
                if (waitTime > 0)
                    RtpUtil.busyWait(waitTime);

                try {
                    if (handler != null) {
                        // If the handler returns false nothing is sent and sentCount is unchanged,
                        // so the same index is offered again on the next pass. Without a handler
                        // only the timeout or an interrupt ends the loop.
                        if (handler.writePacket(dos, sentCount, null)) {
                            byte[] data = baos.toByteArray();
                            DatagramPacket packet;
                            // A connected socket supplies its own destination, so the address and
                            // port are set only when it is unconnected.
                            if (!config.socket.isConnected()) {
                                packet = new DatagramPacket(data, data.length, config.address, config.port);
                            } else {
                                packet = new DatagramPacket(data, data.length);
                            }
                            config.socket.send(packet);
                            sentCount++;
                            lastSent = System.currentTimeMillis();
                        }
                    }
                } catch (IOException e) {
                    EDebug.l(e);
                    // An I/O failure ends the stream and returns null instead of the socket.
                    return null;
                }
            }

            if (sentCount >= config.packetCount && receivedCount >= config.packetCount) {
                running.set(false);
            }
        }

        return config.socket;
    }


    private void startReceiver() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the owner closes the socket. The SocketException that receive throws
                // on close is swallowed, and the loop condition then ends the thread. Datagrams
                // over 1024 bytes are truncated.
                while (config.socket != null && !config.socket.isClosed()) {
                    try {
                        byte[] receiveData = new byte[1024];
                        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        config.socket.receive(receivePacket);
                        // Only packets the handler accepts count toward the packetCount goal of
                        // the send loop.
                        if (handler != null && handler.onPacketReceived(receivePacket)) {
                            receivedCount++;
                        }
                    } catch (SocketException ex) {
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                }
            }
        });
        thread.start();
    }

    public void sendRequest(String str) {
        EDebug.l("UdpStreamSender:sendStr():request str -> " + str);
        try {
            // The text is copied into a zero-filled 1024-byte buffer, and all 1024 bytes are
            // always sent. Text longer than that throws inside the try and is only logged.
            byte[] sendData = new byte[1024];
            byte[] data = str.getBytes();
            System.arraycopy(data, 0, sendData, 0, data.length);

            DatagramPacket sendPacket;
            if (!config.socket.isConnected()) {
                sendPacket = new DatagramPacket(sendData, sendData.length, config.address, config.port);
            } else {
                sendPacket = new DatagramPacket(sendData, sendData.length);
            }
            config.socket.send(sendPacket);

        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
