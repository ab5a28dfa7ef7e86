/*
 * Describes a paced UDP exchange. StreamConfig holds the socket, the peer, the number of packets,
 * their spacing and a timeout. A PacketHandler writes each numbered outgoing packet and inspects
 * each datagram that comes back.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/** A timed stream of UDP packets to a peer that answers them. */
public interface UdpStream {

    /** Writes packet number sequenceNr into the stream; answers received packets. */
    interface PacketHandler {
        /**
         * Writes the packet numbered sequenceNr to stream and reports the outcome as a boolean.
         */
        boolean writePacket(DataOutputStream stream, int sequenceNr, byte[] bytes) throws IOException;

        boolean onPacketReceived(DatagramPacket datagramPacket);
    }

    /** Socket, peer, packet count, interval and timeout (in timeUnit) of a stream. */
    final class StreamConfig {
        public final DatagramSocket socket;
        public final InetAddress address;
        public final int port;
        public final int packetCount;
        /**
         * packetDelay and timeout are both measured in timeUnit.
         */
        public final long packetDelay;
        public final long timeout;
        public final TimeUnit timeUnit;
        /**
         * Not final and may stay null; setAudioPort fills it after construction, and toString
         * prints it either way.
         */
        public Integer audioPort;

        public StreamConfig(DatagramSocket socket, InetAddress address, int port, int packetCount, long packetDelay,
                            long timeout, TimeUnit timeUnit) {
            this.socket = socket;
            this.address = address;
            this.port = port;
            this.packetCount = packetCount;
            this.packetDelay = packetDelay;
            this.timeout = timeout;
            this.timeUnit = timeUnit;
        }

        public void setAudioPort(Integer audioPort) {
            this.audioPort = audioPort;
        }

        @Override
        public String toString() {
            return "StreamConfig{address=" + address + ", port=" + port + ", packets=" + packetCount + ", delay=" + packetDelay
                    + ", timeout=" + timeout + " " + timeUnit + ", audioPort=" + audioPort + "}";
        }
    }
}
