/*
 * Codecs the VoIP test can use. getByCodecValue maps a configured RTP number back to one of these
 * constants.
 */
package com.bradania.android.sdk.Public;

/** RTP payload types of the VoIP test: RTP number, clock rate, bits per sample, packet interval. */
public enum PayloadType {
    /**
     * For PCMU, the clock rate times the bits per sample gives 8000 × 8 = 64000 bits per second,
     * sent in 20 ms packets.
     */
    PCMU(0, 8000, 8f, 20),
    G723_2(4, 8000, 0.8f, 30),
    PCMA(8, 8000, 8f, 20),
    G722(9, 8000, 8f, 20),
    G729(18, 8000, 1f, 20);

    private final int value;
    private final int sampleRate;
    private final float bitsPerSample;
    private final long delayMs;

    PayloadType(int value, int sampleRate, float bitsPerSample, long delayMs) {
        this.value = value;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.delayMs = delayMs;
    }

    public int getValue() { return value; }
    public int getSampleRate() { return sampleRate; }
    public float getBitsPerSample() { return bitsPerSample; }
    public long getDelayMs() { return delayMs; }

    /** The type with this RTP payload number; G723_2 for an unknown one. */
    public static PayloadType getByCodecValue(int value) {
        for (PayloadType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Unknown numbers do not throw. For example, getByCodecValue(3) checks all five types,
        // finds no match and returns G723_2, so an unexpected setting still yields a codec.
        return G723_2;
    }
}
