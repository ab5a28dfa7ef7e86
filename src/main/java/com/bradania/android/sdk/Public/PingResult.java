/*
 * Holds ping statistics in which -1 marks a value that is not yet known. append merges the packet
 * counts and round-trip samples of several results into one. calcFromArray then fills any
 * still-unknown min, avg and max from the merged samples.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PingResult {

    public float min = -1;
    public float avg = -1;
    public float max = -1;
    public float mdev = -1;

    public int packetsTransmitted = -1;
    public int packetsReceived = -1;

    public List<Float> array = new ArrayList<>();

    public PingResult() {

    }

    /**
     * A null source gives a result with every value unknown. The sample list is copied into a new
     * list, so later appends to either result do not affect the other.
     */
    public static PingResult copy(PingResult pingResult) {
        PingResult newPingResult = new PingResult();

        if (pingResult == null) {
            return newPingResult;
        }

        newPingResult.min = pingResult.min;
        newPingResult.avg = pingResult.avg;
        newPingResult.max = pingResult.max;
        newPingResult.mdev = pingResult.mdev;

        newPingResult.packetsTransmitted = pingResult.packetsTransmitted;
        newPingResult.packetsReceived = pingResult.packetsReceived;

        newPingResult.array = new ArrayList<>(pingResult.array);

        return newPingResult;
    }

    /**
     * Uses integer division, so the result is truncated. For example, 7 of 10 received gives 100 -
     * 70 = 30, and 3 of 7 gives 100 - 42 = 58. An unknown count, or zero transmitted, gives -1.
     */
    public int getPacketLoss() {
        if (packetsReceived == -1 || packetsTransmitted == -1 || packetsTransmitted == 0) {
            return -1;
        }

        return 100 - packetsReceived * 100 / packetsTransmitted;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "min=" + min +
                ", avg=" + avg +
                ", max=" + max +
                ", mdev=" + mdev +
                ", packetLoss=" + getPacketLoss() + "%" +
                ", packetsTransmitted=" + packetsTransmitted +
                ", packetsReceived=" + packetsReceived +
                ", array=" + Arrays.toString(array.toArray()) +
                '}';
    }

    /**
     * Only the samples and counts are merged; min, avg, max and mdev are left unchanged. An
     * incoming -1 counts as 0, and the first append turns an unknown -1 into a real count.
     */
    public void append(PingResult pingResult) {
        if (pingResult == null) {
            return;
        }

        array.addAll(pingResult.array);

        if (packetsReceived == -1) {
            packetsReceived = pingResult.packetsReceived == -1 ? 0 : pingResult.packetsReceived;
        } else {
            packetsReceived += pingResult.packetsReceived == -1 ? 0 : pingResult.packetsReceived;
        }

        if (packetsTransmitted == -1) {
            packetsTransmitted = pingResult.packetsTransmitted == -1 ? 0 : pingResult.packetsTransmitted;
        } else {
            packetsTransmitted += pingResult.packetsTransmitted == -1 ? 0 : pingResult.packetsTransmitted;
        }
    }

    /**
     * Samples equal to -1 are skipped, and only fields still at -1 are filled, so values that are
     * already set win. For example, [10, -1, 20, 30] gives min 10, max 30 and avg 20 rounded to
     * two places. If every sample is -1, min and max stay -1 and avg is unchanged.
     */
    public void calcFromArray() {
        if (array.isEmpty()) {
            return;
        }

        float localAvg = 0;
        float localMin = -1;
        float localMax = -1;
        int size = 0;

        for (Float number : array) {

            if (number == -1) {
                continue;
            }

            if (localMin == -1) {
                localMin = number;
            }
            if (localMax == -1) {
                localMax = number;
            }

            if (number > localMax) {
                localMax = number;
            }

            if (number < localMin) {
                localMin = number;
            }

            size += 1;
            localAvg += number;
        }

        if (avg == -1 && size != 0) {
            avg = localAvg / size;
            avg = NetworkUtils.roundFloat(avg, 2);
        }

        if (min == -1) {
            min = localMin;
        }

        if (max == -1) {
            max = localMax;
        }
    }

}
