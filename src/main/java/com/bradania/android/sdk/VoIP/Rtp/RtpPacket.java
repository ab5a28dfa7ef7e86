/*
 * Builds and parses RTP packets. One constructor sets up an outgoing packet; its sequence number
 * and timestamp are then advanced for each packet, and toByteArray serializes it. The other
 * constructor decodes received bytes into the same fields and splits off the payload after the
 * fixed header and the contributing-source list.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.PayloadType;

import java.nio.ByteOrder;

/** An RTP packet: version 2 header, contributing sources and payload. */
public class RtpPacket {
    private PayloadType payloadType;
    private boolean marker;
    private long[] csrc;
    private int sequenceNumber;
    private long timestamp;
    private long ssrc;
    private byte[] payload = new byte[0];

    public RtpPacket(PayloadType payloadType, int marker, long[] csrc, int sequenceNumber, long timestamp, long ssrc) {
        this.payloadType = payloadType;
        this.marker = marker != 0;
        // A null list becomes empty, so toByteArray can always read csrc.length.
        this.csrc = csrc != null ? csrc : new long[0];
        // Only the low 16 bits are kept, to match the two-byte header field.
        this.sequenceNumber = sequenceNumber & 0xFFFF;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
    }

    /** Parses a received packet. */
    public RtpPacket(byte[] data) throws RealtimeTransportProtocol.RtpException {
        // Twelve bytes is the fixed header, and anything shorter cannot hold the version,
        // sequence, timestamp and SSRC.
        if (data == null || data.length < 12) {
            throw new RealtimeTransportProtocol.RtpException(RealtimeTransportProtocol.RtpException.RtpErrorType.PACKET_SIZE_TOO_SMALL);
        }
        // The top two bits of the first byte carry the version, and only version 2 is accepted.
        if (RtpBits.getHighBits(data[0], 2) != 2) {
            throw new RealtimeTransportProtocol.RtpException(RealtimeTransportProtocol.RtpException.RtpErrorType.INVALID_HEADER);
        }
        // The low four bits of byte 0 count the contributing sources (0 to 15). Byte 1 holds the
        // marker in bit 7 and the payload type in bits 6-0.
        int csrcCount = RtpBits.getLowBits(data[0], 4);
        marker = RtpBits.getBit(data[1], 7);
        payloadType = PayloadType.getByCodecValue(RtpBits.getLowBits(data[1], 7));
        sequenceNumber = (int) RtpBits.getNumber(data, 2, 3, ByteOrder.BIG_ENDIAN);
        timestamp = RtpBits.getNumber(data, 4, 7, ByteOrder.BIG_ENDIAN);
        ssrc = RtpBits.getNumber(data, 8, 11, ByteOrder.BIG_ENDIAN);
        // Example: a count of 2 gives 12 + 8 = 20 header bytes, so a 32-byte packet then has a
        // 12-byte payload.
        int headerLength = 12 + 4 * csrcCount;
        if (data.length < headerLength) {
            throw new RealtimeTransportProtocol.RtpException(RealtimeTransportProtocol.RtpException.RtpErrorType.PACKET_SIZE_TOO_SMALL);
        }
        csrc = new long[csrcCount];
        for (int i = 0; i < csrcCount; i++) {
            csrc[i] = RtpBits.getNumber(data, 12 + 4 * i, 15 + 4 * i, ByteOrder.BIG_ENDIAN);
        }
        payload = new byte[data.length - headerLength];
        System.arraycopy(data, headerLength, payload, 0, payload.length);
    }

    /**
     * Wraps at 16 bits: sequence 65535 plus 1 becomes 0.
     */
    public void incrementSequenceNumber(int n) { sequenceNumber = (sequenceNumber + n) & 0xFFFF; }
    /**
     * Wraps at 2^32, the width of the header's timestamp field.
     */
    public void incrementTimestamp(long n) { timestamp = (timestamp + n) & 0xFFFFFFFFL; }
    public void setMarker(boolean marker) { this.marker = marker; }
    /**
     * Keeps the caller's array itself, so later changes to that array show up in toByteArray and
     * getPayload.
     */
    public void setPayload(byte[] payload) { this.payload = payload; }
    public int getSequenceNumber() { return sequenceNumber; }
    public long getTimestamp() { return timestamp; }
    public long getSsrc() { return ssrc; }
    public boolean isMarker() { return marker; }
    public PayloadType getPayloadType() { return payloadType; }
    public byte[] getPayload() { return payload; }

    public byte[] toByteArray() {
        byte[] header = RealtimeTransportProtocol.buildHeader(RealtimeTransportProtocol.RtpVersion.VER2, false, false,
                csrc.length, marker, payloadType, sequenceNumber, timestamp, ssrc);
        // The encoded list may be null, in which case no bytes are reserved for it.
        byte[] csrcBytes = RealtimeTransportProtocol.encodeLongs(csrc);
        int csrcLength = csrcBytes != null ? csrcBytes.length : 0;
        byte[] out = new byte[header.length + csrcLength + payload.length];
        System.arraycopy(header, 0, out, 0, header.length);
        if (csrcBytes != null) {
            System.arraycopy(csrcBytes, 0, out, header.length, csrcLength);
        }
        System.arraycopy(payload, 0, out, header.length + csrcLength, payload.length);
        return out;
    }

    @Override
    public String toString() {
        return "RtpPacket{seq=" + sequenceNumber + ", ts=" + timestamp + ", ssrc=" + ssrc + ", payload=" + payload.length + "}";
    }
}
