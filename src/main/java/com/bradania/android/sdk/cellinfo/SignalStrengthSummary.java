/*
 * Collects signal-strength samples into a histogram of levels plus the minimum, maximum and
 * average dBm, and renders them as JSON. Both methods are synchronized, so an update and a read
 * never interleave.
 */
package com.bradania.android.sdk.cellinfo;

import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import org.json.JSONObject;

import java.util.List;

/** Counts of the signal levels (0..4) and min/avg/max dBm of the samples given to it. */
public class SignalStrengthSummary {
    private final int[] levels = new int[5];
    private int count;
    private int minDbm = Integer.MAX_VALUE;
    private int maxDbm = Integer.MIN_VALUE;
    private long sumDbm;
    private int dbmCount;

    public synchronized void update(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return;
        }
        int level = signalStrength.getLevel();
        // Levels outside 0 to 4 go into no bucket but still add to the sample count.
        if (level >= 0 && level < levels.length) {
            levels[level]++;
        }
        count++;
        List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
        if (strengths != null && !strengths.isEmpty()) {
            int dbm = strengths.get(0).getDbm();
            // Only the first cell's value is used. Integer.MAX_VALUE marks an unavailable reading,
            // and non-negative values are dropped.
            if (dbm != Integer.MAX_VALUE && dbm < 0) {
                minDbm = Math.min(minDbm, dbm);
                maxDbm = Math.max(maxDbm, dbm);
                sumDbm += dbm;
                dbmCount++;
            }
        }
    }

    public synchronized JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Samples", count);
            for (int i = 0; i < levels.length; i++) {
                jo.put("Level" + i, levels[i]);
            }
            if (dbmCount > 0) {
                jo.put("MinDbm", minDbm);
                jo.put("MaxDbm", maxDbm);
                // Math.round rounds halves up: samples of -80 and -85 average -82.5 and report
                // -82.
                jo.put("AvgDbm", Math.round((double) sumDbm / dbmCount));
            }
        } catch (Exception e) {
            // values are plain numbers
        }
        return jo;
    }
}
