/*
 * Turns a map of received RTP packets, keyed by sequence number, into receive-side quality figures
 * for one stream. calculateQoS makes two passes over the packets. The first goes in
 * sequence-number order and pairs each packet with the one before it to get arrival gaps, transit
 * differences and smoothed jitter. The second goes in arrival order, through SequencedTimestamp,
 * to count sequence breaks and measure runs of consecutive packets. It then estimates a MOS from
 * the average jitter, the caller's delay and the share of expected packets that arrived. busyWait
 * is the spin-wait UdpStreamSender uses to pace its sends.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class RtpUtil {

    /**
     * Arrival times in pktArrivals are System.nanoTime nanoseconds, and every key must map to a
     * non-null entry. The delay argument is in ms, and a negative delay skips the MOS.
     */
    public static RtpQoSResult calculateQoS(final Map<Integer, VoipTestSession.RtpControlData> pktArrivals, final long rtpInitSeqNum, final int clockRate, final int expectedPacketCount, final float delay) {
        final Set<Integer> seqNums = pktArrivals.keySet();
        // Sorting by sequence number skips lost packets, so each pair compares adjacent received
        // packets and a transit difference can span the timestamps of missing ones.
        final TreeSet<Integer> sortedSequenceNumbers = new TreeSet<>(seqNums);

        long maxJitter = 0;
        long meanJitter = 0;
        long meanSkew = 0;
        long maxDelta = 0;

        int minSequentialBlockSize = 0;

        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        final Map<Integer, Float> jitterMap = new HashMap<>();

        // -1 marks the first iteration, where the packet gets a jitter of 0 and no pair is
        // measured.
        int previousSequenceNumber = -1;
        long maxSkew = 0;
        int skewCount = 0;

        final TreeSet<SequencedTimestamp> sequence = new TreeSet<>();
        for (int sequenceNumber : sortedSequenceNumbers) {
            // nextPacket holds the packet at the prior sequence number and previousPacket the
            // current one; on the first pass the lookup of -1 is never dereferenced.
            final VoipTestSession.RtpControlData nextPacket = pktArrivals.get(previousSequenceNumber);
            final VoipTestSession.RtpControlData previousPacket = pktArrivals.get(sequenceNumber);

            if (previousSequenceNumber >= 0) {
                // Arrival gap in ns between the current packet and the one before it in sequence
                // order; it is negative when they arrived in reverse order.
                final long delta = previousPacket.receivedNs - nextPacket.receivedNs;
                // Arrival gaps above 100 ms are counted and their excess summed
                if (delta > TimeUnit.NANOSECONDS.convert(100, TimeUnit.MILLISECONDS)) {
                    skewCount++;
                    maxSkew += (delta - TimeUnit.NANOSECONDS.convert(100, TimeUnit.MILLISECONDS));
                }

                // Interarrival jitter, smoothed with a gain of 1/16
                float previousJitter = jitterMap.get(previousSequenceNumber);
                final long transitDelta = Math.abs(transitDelta(nextPacket, previousPacket, clockRate));
                // Example: at 8000 Hz timestamps 160 apart predict 20 ms, arrivals 25 ms apart
                // give a transitDelta of 5,000,000 ns, and from a jitter of 0 the new jitter is
                // 312,500 ns. The prior entry always exists because each iteration stores one for
                // its own sequence number.
                final float jitter = previousJitter + ((transitDelta - previousJitter) / 16.0f);
                jitterMap.put(sequenceNumber, jitter);

                maxDelta = Math.max(transitDelta, maxDelta);

                // Expected gap from RTP timestamps minus the real arrival gap, which is the signed
                // form of transitDelta; meanSkew keeps the running sum and is never divided by a
                // count.
                final long interArrivalSkew = TimeUnit.NANOSECONDS.convert((long) (((float) (previousPacket.rtpPacket.getTimestamp() - nextPacket.rtpPacket.getTimestamp()) / clockRate) * 1000f), TimeUnit.MILLISECONDS) - delta;
                meanSkew += interArrivalSkew;

                // maxJitter and meanJitter hold nanoseconds, and adding the float jitter to the
                // long truncates its fraction.
                maxJitter = Math.max((long) jitter, maxJitter);
                meanJitter += jitter;
            } else {
                jitterMap.put(sequenceNumber, 0f);
            }
            long timestamp = previousPacket.receivedNs;
            // A packet whose receivedNs equals an earlier one's compares as equal and is left out
            // of this set.
            sequence.add(new SequencedTimestamp(timestamp, sequenceNumber));
            previousSequenceNumber = sequenceNumber;
        }

        // The second pass expects sequence numbers to rise by one from rtpInitSeqNum, and a run
        // ends whenever the arriving number differs from the expected one.
        int currentBlockSize = 0;
        long sequenceNumber = rtpInitSeqNum;
        int ooSeqPktCounter = 0;
        int maxSeqBlockSize = 0;
        int minSeqBlockSize = 0;
        final Iterator<SequencedTimestamp> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            SequencedTimestamp next = iterator.next();

            // On a break the arriving packet restarts the expected numbering but is not counted in
            // the new run. Example: start 10 and arrivals 10, 11, 13, 14 give a run of 2, one
            // break, then a run of 1.
            if (next.sequence != sequenceNumber) {
                ooSeqPktCounter++;
                int prevSeqBlockSize = currentBlockSize;
                maxSeqBlockSize = Math.max(currentBlockSize, maxSeqBlockSize);
                // Runs of one or zero never set the minimum, and a minimum of 0 means none has
                // been recorded yet.
                if (prevSeqBlockSize > 1) {
                    minSeqBlockSize = prevSeqBlockSize < minSeqBlockSize || minSeqBlockSize == 0 ? prevSeqBlockSize : minSeqBlockSize;
                }
                sequenceNumber = next.sequence;
                currentBlockSize = 0;
            } else {
                currentBlockSize++;
            }
            ++sequenceNumber;
        }
        maxSeqBlockSize = Math.max(currentBlockSize, maxSeqBlockSize);
        minSeqBlockSize = currentBlockSize > 1 && (currentBlockSize < minSeqBlockSize || minSeqBlockSize == 0) ? currentBlockSize : minSeqBlockSize;
        // With no run longer than one, the minimum falls back to the maximum.
        minSequentialBlockSize = minSeqBlockSize == 0 && maxSeqBlockSize > 0 ? maxSeqBlockSize : minSeqBlockSize;

        Float mos = null;

        // The three checks also keep the divisions below from dividing by zero.
        if (delay >= 0 && expectedPacketCount > 0 && !jitterMap.isEmpty()) {
            // Simplified E-model: R-factor from effective latency and packet loss, mapped to MOS
            float averageJitterMillis = ((((float) meanJitter / jitterMap.size()) / 1000f) / 1000f);
            // jitterMap has one entry per distinct received sequence number, so loss is the share
            // of expected packets never seen and turns negative if more arrived than expected.
            float actualLoss = 1f - (jitterMap.size() / (float) expectedPacketCount);
            // Example: delay 30 ms and average jitter 2 ms give 44 ms and Id 1.1; 2% loss gives Ie
            // 2 and R = 93.2 - 1.1 - 5 = 87.1.
            float effectiveLatency = (delay + (averageJitterMillis * 2) + 10);
            float Id = 0;
            if (effectiveLatency < 160) {
                Id = (effectiveLatency / 40);
            } else {
                Id = ((effectiveLatency - 120) / 10);
            }
            float Ie = actualLoss * 100f;
            float R = (93.2f - Id - (Ie * 2.5f));

            // With R = 87.1 the cubic gives 1 + 3.0485 + 0.2131, about 4.26. R below 0 maps to 1
            // and R of 100 or more to 4.5.
            if (R < 0)
                mos = 1f;
            else if (R > 0 && R < 100)
                mos = (1 + 0.035f * R + 0.000007f * R * (R - 60) * (100 - R));
            else
                mos = 4.5f;

            mos = NetworkUtils.roundFloat(mos, 2);
        }

        EDebug.l("RtpUtil::calculateQoS():: MOS -> " + mos);

        // All returned times are converted from ns to whole milliseconds, truncating;
        // avgJitterMillis is -1 when no packet arrived.
        final long maxJitterMillis = timeUnit.convert(maxJitter, TimeUnit.NANOSECONDS);
        final long avgJitterMillis = jitterMap.size() == 0 ? -1 : timeUnit.convert(meanJitter / jitterMap.size(), TimeUnit.NANOSECONDS);
        final long meanSkewMillis = timeUnit.convert(meanSkew, TimeUnit.NANOSECONDS);
        final long maxDeltaMillis = timeUnit.convert(maxDelta, TimeUnit.NANOSECONDS);
        // avgSkewNanos holds milliseconds: the summed excess over 100 ms is converted to ms and
        // then divided by the number of such gaps.
        final long avgSkewNanos = skewCount == 0 ? 0 : timeUnit.convert(maxSkew, TimeUnit.NANOSECONDS) / skewCount;

        return new RtpQoSResult(maxJitterMillis, avgJitterMillis, meanSkewMillis, maxDeltaMillis, ooSeqPktCounter, minSequentialBlockSize, maxSeqBlockSize, skewCount, avgSkewNanos, jitterMap, expectedPacketCount, mos);
    }

    /**
     * Arrival gap minus the gap the RTP timestamps predict, in ns, and positive when the second
     * packet came later than its timestamp implies. The timestamp gap is cut to whole milliseconds
     * before conversion, so sub-millisecond parts are lost.
     */
    private static long transitDelta(VoipTestSession.RtpControlData firstPkt, VoipTestSession.RtpControlData secondPkt, int clockRate) {
        return secondPkt.receivedNs - firstPkt.receivedNs - TimeUnit.NANOSECONDS.convert((long) (((secondPkt.rtpPacket.getTimestamp() - firstPkt.rtpPacket.getTimestamp()) / (float) clockRate) * 1000f), TimeUnit.MILLISECONDS);
    }

    /**
     * Spins on the wall clock instead of sleeping, holding a CPU until the clock has advanced at
     * least millis ms. With millis 0 or less it returns at once.
     */
    public static void busyWait(final long millis) {
        long millisFinal = millis  - 1;
        final long start = System.currentTimeMillis();
        while (start + millisFinal >= System.currentTimeMillis()) ;
    }

    /**
     * Lets a TreeSet yield packets in arrival order; only the timestamp is compared, so the
     * sequence number never breaks ties.
     */
    public static final class SequencedTimestamp implements Comparable<SequencedTimestamp> {
        long timestamp;
        int sequence;

        public SequencedTimestamp(long timestamp, int sequence) {
            this.timestamp = timestamp;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(SequencedTimestamp o) {
            return compareTimestamp(o);
        }

        public int compareTimestamp(SequencedTimestamp o) {
            return Long.valueOf(timestamp).compareTo(o.timestamp);
        }
    }
}
