/*
 * Immutable QoS summary of one RTP direction. All values are fixed in the constructor, and
 * getPacketLoss is the only value derived from them.
 */
package com.bradania.android.sdk.Public;

/** QoS of one RTP direction of a VoIP call (jitter and stall times in ms). */
public class RtpResult {
    /**
     * receivedPackets counts what arrived, and numPackets is the total that the loss percentage is
     * measured against.
     */
    private final int receivedPackets;
    private final long maxJitter;
    private final long meanJitter;
    private final int outOfOrder;
    private final int minSequential;
    private final int maxSequential;
    private final int numberOfStalls;
    private final long avgStallTime;
    private final int numPackets;
    private final float mos;

    public RtpResult(int receivedPackets, long maxJitter, long meanJitter, int outOfOrder, int minSequential,
                     int maxSequential, int numberOfStalls, long avgStallTime, int numPackets, float mos) {
        this.receivedPackets = receivedPackets;
        this.maxJitter = maxJitter;
        this.meanJitter = meanJitter;
        this.outOfOrder = outOfOrder;
        this.minSequential = minSequential;
        this.maxSequential = maxSequential;
        this.numberOfStalls = numberOfStalls;
        this.avgStallTime = avgStallTime;
        this.numPackets = numPackets;
        this.mos = mos;
    }

    public int getReceivedPackets() { return receivedPackets; }
    public long getMaxJitter() { return maxJitter; }
    public long getMeanJitter() { return meanJitter; }
    public int getOutOfOrder() { return outOfOrder; }
    public int getMinSequential() { return minSequential; }
    public int getMaxSequential() { return maxSequential; }
    public int getNumberOfStalls() { return numberOfStalls; }
    public long getAvgStallTime() { return avgStallTime; }
    public int getNumPackets() { return numPackets; }
    public float getMos() { return mos; }

    /** Lost share of the sent packets, in percent. */
    public float getPacketLoss() {
        // Example: numPackets 50 and receivedPackets 45 give 100 × 5 / 50 = 10.0. Starting with
        // the float 100f keeps the division in floating point, whereas with ints 5 / 50 would be
        // 0. A numPackets of 0 returns 0 instead of dividing by zero.
        return numPackets > 0 ? 100f * (numPackets - receivedPackets) / numPackets : 0f;
    }

    @Override
    public String toString() {
        // Prints received/sent and the jitter, out-of-order, stall and MOS values, but not the
        // sequence bounds or the average stall time.
        return "RtpResult{received=" + receivedPackets + "/" + numPackets + ", maxJitter=" + maxJitter
                + ", meanJitter=" + meanJitter + ", outOfOrder=" + outOfOrder + ", stalls=" + numberOfStalls + ", MOS=" + mos + "}";
    }
}
