/*
 * Sends one zero-filled datagram of packetSize bytes repeatedly from its own thread. The owner
 * sets stopped to end the loop and reads transferredBytes while it runs; both are volatile, so
 * each thread sees the other's writes.
 */
package com.bradania.android.sdk.wifispeedtest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Sends UDP datagrams of packetSize bytes to the gateway until stopped, counting the bytes sent. */
public class TransferThread extends Thread {
    private final InetAddress host;
    private final int port;
    private final int packetSize;

    public volatile boolean stopped = false;
    public volatile long transferredBytes = 0;

    public TransferThread(InetAddress host, int port, int packetSize) {
        this.host = host;
        this.port = port;
        this.packetSize = packetSize;
    }

    @Override
    public void run() {
        // The socket closes when the loop ends or a send fails, and any failure sets stopped, so
        // the owner can see the thread has quit.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = new byte[packetSize];
            DatagramPacket packet = new DatagramPacket(data, data.length, host, port);
            while (!stopped) {
                socket.send(packet);
                // This counts bytes handed to the socket, not bytes that were delivered.
                transferredBytes += data.length;
            }
        } catch (Exception e) {
            stopped = true;
        }
    }
}
