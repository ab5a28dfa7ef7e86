/*
 * Static bit-field and multi-byte integer helpers for reading and writing RTP header bytes,
 * working on single bytes or on ranges of a byte array.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import java.nio.ByteOrder;

/** Bit and number packing of RTP headers. */
public final class RtpBits {
    private RtpBits() {
    }

    /** Sets bit n (0 = lowest) of b. */
    public static byte setBit(byte b, int n, boolean value) {
        return (byte) (value ? (b | (1 << n)) : (b & ~(1 << n)));
    }

    public static boolean getBit(byte b, int n) {
        return (b & (1 << n)) != 0;
    }

    /** Puts value into the highest count bits of b. */
    public static byte setHighBits(byte b, int count, int value) {
        // Example: count 2 and value 2 give shift 6 and mask 0xC0, so bits 7-6 become 10 and the
        // lower six bits are kept.
        int shift = 8 - count;
        int mask = ((1 << count) - 1) << shift;
        return (byte) ((b & ~mask) | ((value << shift) & mask));
    }

    public static int getHighBits(byte b, int count) {
        // Masking with 0xFF first stops sign extension: byte 0x80 reads as 128, and 128 >>> 6 is
        // 2, where a negative byte would otherwise give a huge number.
        return (b & 0xFF) >>> (8 - count);
    }

    /** Puts value into the lowest count bits of b. */
    public static byte setLowBits(byte b, int count, int value) {
        int mask = (1 << count) - 1;
        return (byte) ((b & ~mask) | (value & mask));
    }

    public static int getLowBits(byte b, int count) {
        return b & ((1 << count) - 1);
    }

    /** Writes value into arr[from..to] (inclusive) in the given order. */
    public static void putNumber(byte[] arr, int from, int to, long value, ByteOrder order) {
        int n = to - from + 1;
        for (int i = 0; i < n; i++) {
            // Big-endian puts the most significant byte first: value 0x1234 over two bytes gives
            // 0x12, 0x34, and little-endian gives 0x34, 0x12.
            int shift = 8 * (order == ByteOrder.BIG_ENDIAN ? n - 1 - i : i);
            arr[from + i] = (byte) (value >>> shift);
        }
    }

    /** Reads arr[from..to] (inclusive) as an unsigned number. */
    public static long getNumber(byte[] arr, int from, int to, ByteOrder order) {
        long value = 0;
        int n = to - from + 1;
        for (int i = 0; i < n; i++) {
            int shift = 8 * (order == ByteOrder.BIG_ENDIAN ? n - 1 - i : i);
            // The & 0xFF keeps each byte unsigned before it is shifted into place.
            value |= ((long) (arr[from + i] & 0xFF)) << shift;
        }
        return value;
    }
}
