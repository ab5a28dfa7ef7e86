/*
 * Gathers cellular radio samples for each subscription into timestamped string logs and per-value
 * occurrence counts, then serializes them as JSON or as a map. Callers feed batches of PhoneState
 * snapshots through start(), which posts the work to a lazily created HandlerThread; the posted
 * task takes the module's own monitor, looks up or creates a CellSignalData for each
 * subscriptionId, copies the radio values into its last* fields and bumps one counter per reported
 * value. getJsonResult, hasData, reset and getResult take the same monitor, so serialization never
 * overlaps a batch being recorded. getJsonResult writes nothing until some sample exists and a
 * location has been given to start(); it resets the timestamps afterwards but keeps the counts,
 * which only reset() clears. stop() ends the worker thread, and a later start() creates a new one
 * once the old thread has terminated.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.SignalStrengthSummary;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every field below is shared between the caller's thread and the worker thread; the maps are only
 * touched while holding this instance's monitor, which the synchronized methods and the posted
 * Runnable both use.
 */
public class SignalStrengthModule implements MeasurementModule {

    /**
     * Copy of the most recent non-null location passed to start(); nothing in this class sets it
     * back to null, and reset() leaves it as it is. hasData() reports false while it is null, so
     * no JSON is produced by getJsonResult until start() has been called with a location at least
     * once.
     */
    private Location location = null;
    /**
     * -1 means no batch has been recorded since the last reset() or getJsonResult(); the worker
     * thread sets it to the current time when it processes the first batch after that, so it marks
     * the start of the current reporting window.
     */
    private volatile long startTimestamp = -1;
    /**
     * Outside getJsonResult this stays at -1: that method sets it just before writing and puts it
     * back to -1 when it finishes.
     */
    private volatile long finishTimestamp = -1;
    /**
     * One accumulator per subscription id taken from PhoneState.subscriptionId; entries are
     * created on first use by the worker task, and a key mapped to null is replaced with a fresh
     * accumulator.
     */
    private HashMap<Integer, CellSignalData> stateBySubId = new HashMap<>();

    /**
     * Created in start() when absent or already TERMINATED, so after stop() has let the thread
     * finish, the next start() spins up a new one rather than posting to a dead looper.
     */
    private HandlerThread handlerThread;
    /**
     * Application context, used only for the Wi-Fi connectivity check inside the worker task.
     */
    private Context context;

    /**
     * Accumulator for one subscription. The Long-keyed maps are logs keyed by
     * System.currentTimeMillis() at record time; the Integer-keyed maps are histograms from a
     * reported value to the number of processed snapshots carrying that value. For example, three
     * snapshots with lteRsrp -95, -95 and -100 leave lteRsrpCounts as {-95=2, -100=1}.
     */
    public class CellSignalData implements BlockStatus {
        /**
         * Raw signal-strength strings keyed by record time in milliseconds; two strings recorded
         * within the same millisecond share a key, and the later one replaces the earlier.
         */
        HashMap<Long, String> signalStrengths = new HashMap<>();
        /**
         * Fed with every non-null PhoneState.signalStrength; only getJsonResult writes it out, and
         * hasData() below does not look at it.
         */
        SignalStrengthSummary summary = new SignalStrengthSummary();
        /**
         * Raw service-state strings, keyed by record time the same way as signalStrengths.
         */
        HashMap<Long, String> serviceStates = new HashMap<>();
        /**
         * Counts per network type name from NetworkUtils.getNetworkTypeName, plus an extra "WIFI"
         * entry counted whenever Wi-Fi is connected while a snapshot is processed; since every
         * processed snapshot adds to it, this map becomes non-empty after the first recorded
         * sample.
         */
        HashMap<String, Integer> networkCounts = new HashMap<>();
        /**
         * This and the following Integer-to-Integer maps never receive the key Integer.MAX_VALUE,
         * because the worker task skips any last* value equal to that marker before counting.
         */
        HashMap<Integer, Integer> gsmRssiCounts = new HashMap<>();
        HashMap<Integer, Integer> gsmBerCounts = new HashMap<>();
        HashMap<Integer, Integer> cdmaDbmCounts = new HashMap<>();
        HashMap<Integer, Integer> cdmaEcioCounts = new HashMap<>();
        HashMap<Integer, Integer> lteRsrpCounts = new HashMap<>();
        HashMap<Integer, Integer> lteRsrqCounts = new HashMap<>();
        HashMap<Integer, Integer> lteRssnrCounts = new HashMap<>();
        HashMap<Integer, Integer> lteCqiCounts = new HashMap<>();
        HashMap<Integer, Integer> nrSsSinrCounts = new HashMap<>();
        HashMap<Integer, Integer> nrSsRsrqCounts = new HashMap<>();
        HashMap<Integer, Integer> nrSsRsrpCounts = new HashMap<>();
        HashMap<Integer, Integer> nrCsiSinrCounts = new HashMap<>();
        HashMap<Integer, Integer> nrCsiRsrqCounts = new HashMap<>();
        HashMap<Integer, Integer> nrCsiRsrpCounts = new HashMap<>();
        HashMap<Integer, Integer> tdscdmaRsrpCounts = new HashMap<>();
        HashMap<Integer, Integer> tdscdmaLevelCounts = new HashMap<>();
        HashMap<Integer, Integer> gsmLevelCounts = new HashMap<>();
        HashMap<Integer, Integer> gsmTimingAdvanceCounts = new HashMap<>();
        HashMap<Integer, Integer> evdoSnrCounts = new HashMap<>();
        HashMap<Integer, Integer> cdmaLevelCounts = new HashMap<>();
        HashMap<Integer, Integer> lteRssiCounts = new HashMap<>();
        HashMap<Integer, Integer> lteLevelCounts = new HashMap<>();
        HashMap<Integer, Integer> lteTimingAdvanceCounts = new HashMap<>();
        HashMap<Integer, Integer> wcdmaRscpCounts = new HashMap<>();
        HashMap<Integer, Integer> nrLevelCounts = new HashMap<>();

        // Integer.MAX_VALUE marks a value that was not reported
        volatile int lastTdscdmaLevel = Integer.MAX_VALUE;
        /**
         * Each last* field is overwritten from the current PhoneState and read back immediately to
         * bump the matching histogram, so it holds the latest snapshot's value rather than a
         * running aggregate. This one is fed from PhoneState.tdscdmaRscp and counted under
         * tdscdmaRsrpCounts.
         */
        volatile int lastTdscdmaRsrp = Integer.MAX_VALUE;
        volatile int lastNrLevel = Integer.MAX_VALUE;
        volatile int lastNrCsiRsrp = Integer.MAX_VALUE;
        volatile int lastNrCsiRsrq = Integer.MAX_VALUE;
        volatile int lastNrCsiSinr = Integer.MAX_VALUE;
        volatile int lastNrSsRsrp = Integer.MAX_VALUE;
        volatile int lastNrSsRsrq = Integer.MAX_VALUE;
        volatile int lastNrSsSinr = Integer.MAX_VALUE;
        volatile int lastLteTimingAdvance = Integer.MAX_VALUE;
        volatile int lastLteLevel = Integer.MAX_VALUE;
        volatile int lastLteRssi = Integer.MAX_VALUE;
        volatile int lastLteCqi = Integer.MAX_VALUE;
        volatile int lastLteRssnr = Integer.MAX_VALUE;
        volatile int lastLteRsrq = Integer.MAX_VALUE;
        volatile int lastLteRsrp = Integer.MAX_VALUE;
        volatile int lastWcdmaRscp = Integer.MAX_VALUE;
        volatile int lastEvdoSnr = Integer.MAX_VALUE;
        volatile int lastCdmaLevel = Integer.MAX_VALUE;
        volatile int lastCdmaEcio = Integer.MAX_VALUE;
        volatile int lastCdmaDbm = Integer.MAX_VALUE;
        volatile int lastGsmTimingAdvance = Integer.MAX_VALUE;
        volatile int lastGsmLevel = Integer.MAX_VALUE;
        volatile int lastGsmBer = Integer.MAX_VALUE;
        volatile int lastGsmRssi = Integer.MAX_VALUE;

        @Override
        public boolean hasData() {
            // The whole condition is true only when every collection is null or empty, in which
            // case there is nothing to serialize; a single non-empty map makes the method return
            // true. The fields are all initialized at declaration and never reassigned here, so
            // the null checks are defensive.
            if (!(signalStrengths != null && !signalStrengths.isEmpty()) && !(serviceStates != null && !serviceStates.isEmpty())
                    && !(networkCounts != null && !networkCounts.isEmpty()) && !(gsmRssiCounts != null && !gsmRssiCounts.isEmpty())
                    && !(gsmBerCounts != null && !gsmBerCounts.isEmpty()) && !(cdmaDbmCounts != null && !cdmaDbmCounts.isEmpty())
                    && !(cdmaEcioCounts != null && !cdmaEcioCounts.isEmpty()) && !(lteRsrpCounts != null && !lteRsrpCounts.isEmpty())
                    && !(lteRsrqCounts != null && !lteRsrqCounts.isEmpty()) && !(lteRssnrCounts != null && !lteRssnrCounts.isEmpty())
                    && !(lteCqiCounts != null && !lteCqiCounts.isEmpty()) && !(nrSsSinrCounts != null && !nrSsSinrCounts.isEmpty())
                    && !(nrSsRsrqCounts != null && !nrSsRsrqCounts.isEmpty()) && !(nrSsRsrpCounts != null && !nrSsRsrpCounts.isEmpty())
                    && !(nrCsiSinrCounts != null && !nrCsiSinrCounts.isEmpty()) && !(nrCsiRsrqCounts != null && !nrCsiRsrqCounts.isEmpty())
                    && !(nrCsiRsrpCounts != null && !nrCsiRsrpCounts.isEmpty())
                    && !(tdscdmaRsrpCounts != null && !tdscdmaRsrpCounts.isEmpty())
                    && !(tdscdmaLevelCounts != null && !tdscdmaLevelCounts.isEmpty())
                    && !(gsmLevelCounts != null && !gsmLevelCounts.isEmpty())
                    && !(gsmTimingAdvanceCounts != null && !gsmTimingAdvanceCounts.isEmpty())
                    && !(evdoSnrCounts != null && !evdoSnrCounts.isEmpty())
                    && !(cdmaLevelCounts != null && !cdmaLevelCounts.isEmpty())
                    && !(lteRssiCounts != null && !lteRssiCounts.isEmpty())
                    && !(lteLevelCounts != null && !lteLevelCounts.isEmpty())
                    && !(lteTimingAdvanceCounts != null && !lteTimingAdvanceCounts.isEmpty())
                    && !(wcdmaRscpCounts != null && !wcdmaRscpCounts.isEmpty())
                    && !(nrLevelCounts != null && !nrLevelCounts.isEmpty())) {
                return false;
            }
            return true;
        }
    }

    /**
     * Stores the application context taken from the argument, so the argument must not be null;
     * reset() then leaves the map empty and both timestamps at -1.
     */
    public SignalStrengthModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public synchronized void getJsonResult(final JSONObject root, final boolean appendLocation, final boolean appendTimestamps) {
        EDebug.l("SignalStrengthModule::getJsonResult()");
        // Returns with root untouched and the timestamps unchanged when no subscription has data
        // or no location has been stored.
        if (!hasData()) {
            EDebug.l("SignalStrengthModule::getJsonResult: INVALID result");
            return;
        }
        // One finish time shared by every subscription written in this call.
        finishTimestamp = System.currentTimeMillis();
        try {
            // Iterating the map is only valid because this method holds the monitor; the worker
            // task adds entries only while holding the same lock.
            for (Integer subId : stateBySubId.keySet()) {
                CellSignalData state = stateBySubId.get(subId);
                if (state == null) {
                    continue;
                }

                // An existing "subId_<id>" entry is reused, so several writers can merge fields
                // into the same object. If that entry exists but is not a JSONObject, the cast
                // below throws, the catch logs it and the remaining subscriptions are skipped.
                if (!root.has("subId_" + subId)) {
                    root.put("subId_" + subId, new JSONObject());
                }
                JSONObject deviceState = (JSONObject) root.get("subId_" + subId);

                // One JSONObject per collection; each is filled with the collection's key turned
                // into a string and its count or text as the value, then attached only if
                // non-empty.
                JSONObject signalStrengthList = new JSONObject();
                JSONObject serviceStateList = new JSONObject();
                JSONObject networkList = new JSONObject();
                JSONObject gsmRssiList = new JSONObject();
                JSONObject gsmBerList = new JSONObject();
                JSONObject cdmaDbmList = new JSONObject();
                JSONObject cdmaEcioList = new JSONObject();
                JSONObject lteRsrpList = new JSONObject();
                JSONObject lteRsrqList = new JSONObject();
                JSONObject lteRssnrList = new JSONObject();
                JSONObject lteCqiList = new JSONObject();
                JSONObject nrSsSinrList = new JSONObject();
                JSONObject nrSsRsrqList = new JSONObject();
                JSONObject nrSsRsrpList = new JSONObject();
                JSONObject nrCsiSinrList = new JSONObject();
                JSONObject nrCsiRsrqList = new JSONObject();
                JSONObject nrCsiRsrpList = new JSONObject();
                JSONObject tdscdmaRsrpList = new JSONObject();
                JSONObject tdscdmaLevelList = new JSONObject();
                JSONObject gsmLevelList = new JSONObject();
                JSONObject gsmTimingAdvanceList = new JSONObject();
                JSONObject evdoSnrList = new JSONObject();
                JSONObject cdmaLevelList = new JSONObject();
                JSONObject lteRssiList = new JSONObject();
                JSONObject lteLevelList = new JSONObject();
                JSONObject lteTimingAdvanceList = new JSONObject();
                JSONObject wcdmaRscpList = new JSONObject();
                JSONObject nrLevelList = new JSONObject();

                // Timestamp keys become decimal strings, for example 1234 becomes "1234", because
                // JSON object keys must be strings.
                for (long timestamp : state.signalStrengths.keySet()) {
                    signalStrengthList.put(String.valueOf(timestamp), state.signalStrengths.get(timestamp));
                }
                for (long timestamp : state.serviceStates.keySet()) {
                    serviceStateList.put(String.valueOf(timestamp), state.serviceStates.get(timestamp));
                }
                for (String network : state.networkCounts.keySet()) {
                    networkList.put(String.valueOf(network), state.networkCounts.get(network));
                }
                // Histogram keys are signed ints turned into strings, so a value of -95 seen twice
                // becomes the entry "-95": 2.
                for (int gsmRssi : state.gsmRssiCounts.keySet()) {
                    gsmRssiList.put(String.valueOf(gsmRssi), state.gsmRssiCounts.get(gsmRssi));
                }
                for (int gsmBer : state.gsmBerCounts.keySet()) {
                    gsmBerList.put(String.valueOf(gsmBer), state.gsmBerCounts.get(gsmBer));
                }
                for (int cdmaDbm : state.cdmaDbmCounts.keySet()) {
                    cdmaDbmList.put(String.valueOf(cdmaDbm), state.cdmaDbmCounts.get(cdmaDbm));
                }
                for (int cdmaEcio : state.cdmaEcioCounts.keySet()) {
                    cdmaEcioList.put(String.valueOf(cdmaEcio), state.cdmaEcioCounts.get(cdmaEcio));
                }
                for (int lteRsrp : state.lteRsrpCounts.keySet()) {
                    lteRsrpList.put(String.valueOf(lteRsrp), state.lteRsrpCounts.get(lteRsrp));
                }
                for (int lteRsrq : state.lteRsrqCounts.keySet()) {
                    lteRsrqList.put(String.valueOf(lteRsrq), state.lteRsrqCounts.get(lteRsrq));
                }
                for (int lteRssnr : state.lteRssnrCounts.keySet()) {
                    lteRssnrList.put(String.valueOf(lteRssnr), state.lteRssnrCounts.get(lteRssnr));
                }
                for (int lteCqi : state.lteCqiCounts.keySet()) {
                    lteCqiList.put(String.valueOf(lteCqi), state.lteCqiCounts.get(lteCqi));
                }
                for (int nrSsSinr : state.nrSsSinrCounts.keySet()) {
                    nrSsSinrList.put(String.valueOf(nrSsSinr), state.nrSsSinrCounts.get(nrSsSinr));
                }
                for (int nrSsRsrq : state.nrSsRsrqCounts.keySet()) {
                    nrSsRsrqList.put(String.valueOf(nrSsRsrq), state.nrSsRsrqCounts.get(nrSsRsrq));
                }
                for (int nrSsRsrp : state.nrSsRsrpCounts.keySet()) {
                    nrSsRsrpList.put(String.valueOf(nrSsRsrp), state.nrSsRsrpCounts.get(nrSsRsrp));
                }
                for (int nrCsiSinr : state.nrCsiSinrCounts.keySet()) {
                    nrCsiSinrList.put(String.valueOf(nrCsiSinr), state.nrCsiSinrCounts.get(nrCsiSinr));
                }
                for (int nrCsiRsrq : state.nrCsiRsrqCounts.keySet()) {
                    nrCsiRsrqList.put(String.valueOf(nrCsiRsrq), state.nrCsiRsrqCounts.get(nrCsiRsrq));
                }
                for (int nrCsiRsrp : state.nrCsiRsrpCounts.keySet()) {
                    nrCsiRsrpList.put(String.valueOf(nrCsiRsrp), state.nrCsiRsrpCounts.get(nrCsiRsrp));
                }
                for (int tdscdmaRsrp : state.tdscdmaRsrpCounts.keySet()) {
                    tdscdmaRsrpList.put(String.valueOf(tdscdmaRsrp), state.tdscdmaRsrpCounts.get(tdscdmaRsrp));
                }
                for (int tdscdmaLevel : state.tdscdmaLevelCounts.keySet()) {
                    tdscdmaLevelList.put(String.valueOf(tdscdmaLevel), state.tdscdmaLevelCounts.get(tdscdmaLevel));
                }
                for (int gsmLevel : state.gsmLevelCounts.keySet()) {
                    gsmLevelList.put(String.valueOf(gsmLevel), state.gsmLevelCounts.get(gsmLevel));
                }
                for (int gsmTimingAdvance : state.gsmTimingAdvanceCounts.keySet()) {
                    gsmTimingAdvanceList.put(String.valueOf(gsmTimingAdvance), state.gsmTimingAdvanceCounts.get(gsmTimingAdvance));
                }
                for (int evdoSnr : state.evdoSnrCounts.keySet()) {
                    evdoSnrList.put(String.valueOf(evdoSnr), state.evdoSnrCounts.get(evdoSnr));
                }
                for (int cdmaLevel : state.cdmaLevelCounts.keySet()) {
                    cdmaLevelList.put(String.valueOf(cdmaLevel), state.cdmaLevelCounts.get(cdmaLevel));
                }
                for (int lteRssi : state.lteRssiCounts.keySet()) {
                    lteRssiList.put(String.valueOf(lteRssi), state.lteRssiCounts.get(lteRssi));
                }
                for (int lteLevel : state.lteLevelCounts.keySet()) {
                    lteLevelList.put(String.valueOf(lteLevel), state.lteLevelCounts.get(lteLevel));
                }
                for (int lteTa : state.lteTimingAdvanceCounts.keySet()) {
                    lteTimingAdvanceList.put(String.valueOf(lteTa), state.lteTimingAdvanceCounts.get(lteTa));
                }
                for (int wcdmaRscp : state.wcdmaRscpCounts.keySet()) {
                    wcdmaRscpList.put(String.valueOf(wcdmaRscp), state.wcdmaRscpCounts.get(wcdmaRscp));
                }
                for (int nrLevel : state.nrLevelCounts.keySet()) {
                    nrLevelList.put(String.valueOf(nrLevel), state.nrLevelCounts.get(nrLevel));
                }

                // The summary is written for every subscription even when all the lists below are
                // empty, unlike the lists which are left out when empty.
                deviceState.put("SignalStrengthsSummary", state.summary.toJson());
                // Empty lists are left out, so the written object only carries keys for
                // measurements that were actually reported.
                if (signalStrengthList.length() > 0) {
                    deviceState.put("SignalStrengthList", signalStrengthList);
                }
                if (serviceStateList.length() > 0) {
                    deviceState.put("ServiceStateList", serviceStateList);
                }
                // The key strings here must match those used by buildSubIdMap and buildDebugJson;
                // the older measurements end in "List" while the later ones, starting with the NR
                // keys, have no suffix.
                if (gsmRssiList.length() > 0) {
                    deviceState.put("GSM_RSSIList", gsmRssiList);
                }
                if (gsmBerList.length() > 0) {
                    deviceState.put("GSM_BERList", gsmBerList);
                }
                if (cdmaDbmList.length() > 0) {
                    deviceState.put("CDMA_dBmList", cdmaDbmList);
                }
                if (cdmaEcioList.length() > 0) {
                    deviceState.put("CDMA_ECIOList", cdmaEcioList);
                }
                if (lteRsrpList.length() > 0) {
                    deviceState.put("LTE_RSRPList", lteRsrpList);
                }
                if (lteRsrqList.length() > 0) {
                    deviceState.put("LTE_RSRQList", lteRsrqList);
                }
                if (lteRssnrList.length() > 0) {
                    deviceState.put("LTE_RSSNRList", lteRssnrList);
                }
                if (lteCqiList.length() > 0) {
                    deviceState.put("LTE_CQIList", lteCqiList);
                }

                // From here on the key names carry no "List" suffix; consumers must use these
                // exact strings.
                if (nrSsSinrList.length() > 0) {
                    deviceState.put("NR_SS_SINR", nrSsSinrList);
                }
                if (nrSsRsrqList.length() > 0) {
                    deviceState.put("NR_SS_RSRQ", nrSsRsrqList);
                }
                if (nrSsRsrpList.length() > 0) {
                    deviceState.put("NR_SS_RSRP", nrSsRsrpList);
                }
                if (nrCsiSinrList.length() > 0) {
                    deviceState.put("NR_CSI_SINR", nrCsiSinrList);
                }
                if (nrCsiRsrqList.length() > 0) {
                    deviceState.put("NR_CSI_RSRQ", nrCsiRsrqList);
                }
                if (nrCsiRsrpList.length() > 0) {
                    deviceState.put("NR_CSI_RSRP", nrCsiRsrpList);
                }
                // TDSCDMA_RSRP holds the values copied from PhoneState.tdscdmaRscp.
                if (tdscdmaRsrpList.length() > 0) {
                    deviceState.put("TDSCDMA_RSRP", tdscdmaRsrpList);
                }
                if (tdscdmaLevelList.length() > 0) {
                    deviceState.put("TDSCDMA_LEVEL", tdscdmaLevelList);
                }
                if (gsmLevelList.length() > 0) {
                    deviceState.put("GSM_LEVEL", gsmLevelList);
                }
                if (gsmTimingAdvanceList.length() > 0) {
                    deviceState.put("GSM_TIMING_ADVANCE", gsmTimingAdvanceList);
                }
                if (evdoSnrList.length() > 0) {
                    deviceState.put("EVDO_SNR", evdoSnrList);
                }
                if (cdmaLevelList.length() > 0) {
                    deviceState.put("CDMA_LEVEL", cdmaLevelList);
                }
                if (lteRssiList.length() > 0) {
                    deviceState.put("LTE_RSSI", lteRssiList);
                }
                if (lteLevelList.length() > 0) {
                    deviceState.put("LTE_LEVEL", lteLevelList);
                }
                if (lteTimingAdvanceList.length() > 0) {
                    deviceState.put("LTE_TIMING_ADVANCE", lteTimingAdvanceList);
                }
                if (wcdmaRscpList.length() > 0) {
                    deviceState.put("WCDMA_RSCP", wcdmaRscpList);
                }
                if (nrLevelList.length() > 0) {
                    deviceState.put("NR_LEVEL", nrLevelList);
                }
                // Every subscription receives the same start and finish times, since one window
                // covers all of them.
                if (appendTimestamps) {
                    deviceState.put("StartTimestamp", startTimestamp);
                    deviceState.put("FinishTimestamp", finishTimestamp);
                }
                // The location is non-null here: hasData() required it, and start() only ever
                // replaces it with another non-null copy.
                if (appendLocation) {
                    deviceState.put("Location", LocationUtils.convertLocationToJson(location));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Opens a new window: the next batch processed by the worker thread sets a fresh
        // startTimestamp.
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public synchronized boolean hasData() {
        for (Integer subId : stateBySubId.keySet()) {
            CellSignalData state = stateBySubId.get(subId);
            if (state != null && state.hasData() && location != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "SignalStrength";
    }

    @Override
    public void start(final Location location, final PhoneState... states) {
        if (states == null) {
            EDebug.l("@ SignalStrengthModule::start(): pState == null");
            return;
        }

        // Creates and starts the worker thread on first use, and again after a previous thread has
        // finished; getLooper() below waits until the new thread's looper is ready.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("SignalStrength");
            handlerThread.start();
        }

        // Stores a copy, so later changes to the caller's Location object do not change the stored
        // value; a null argument keeps the previous location. This write happens outside the
        // monitor.
        if (location != null) {
            this.location = new Location(location);
        }
        // Each call posts one task to the same looper, so batches are recorded one at a time in
        // the order start() was called.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Holding the module's monitor keeps this task from running while getJsonResult,
                // hasData, reset or getResult read or clear the maps.
                synchronized (SignalStrengthModule.this) {
                try {
                    // Only the first batch after a reset or a getJsonResult call sets the window
                    // start; later batches leave it alone.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }
                    for (PhoneState state : states) {
                        // Creates the accumulator on a subscription's first snapshot, or when the
                        // key is mapped to null.
                        if (!stateBySubId.containsKey(state.subscriptionId) || stateBySubId.get(state.subscriptionId) == null) {
                            stateBySubId.put(state.subscriptionId, new CellSignalData());
                        }

                        CellSignalData cellState = stateBySubId.get(state.subscriptionId);

                        // Failures while recording strings or copying values are logged and
                        // processing goes on to the network and value counts, which then use
                        // whatever last* values were assigned before the failure, possibly those
                        // left by an earlier snapshot.
                        try {
                            // Strings are keyed by the time they are recorded, not by when the
                            // snapshot was taken.
                            if (state.signalStrengthStr != null) {
                                cellState.signalStrengths.put(System.currentTimeMillis(), state.signalStrengthStr);
                            }
                            // Only this update feeds the summary object; a null signalStrength
                            // leaves it unchanged.
                            if (state.signalStrength != null) {
                                cellState.summary.update(state.signalStrength);
                            }
                            if (state.serviceStateStr != null) {
                                cellState.serviceStates.put(System.currentTimeMillis(), state.serviceStateStr);
                            }
                            // Values are copied as-is, including Integer.MAX_VALUE, which the
                            // per-value checks below treat as not reported.
                            cellState.lastGsmRssi = state.gsmRssi;
                            cellState.lastGsmBer = state.gsmBer;
                            cellState.lastGsmLevel = state.gsmLevel;
                            cellState.lastGsmTimingAdvance = state.gsmTimingAdvance;
                            cellState.lastCdmaDbm = state.cdmaDbm;
                            cellState.lastCdmaEcio = state.cdmaEcio;
                            cellState.lastCdmaLevel = state.cdmaLevel;
                            cellState.lastEvdoSnr = state.evdoSnr;
                            // The TD-SCDMA value read from tdscdmaRscp goes into lastTdscdmaRsrp,
                            // so it is reported under the TDSCDMA_RSRP key.
                            cellState.lastTdscdmaRsrp = state.tdscdmaRscp;
                            cellState.lastTdscdmaLevel = state.tdscdmaLevel;
                            cellState.lastWcdmaRscp = state.wcdmaRscp;
                            cellState.lastLteRsrp = state.lteRsrp;
                            cellState.lastLteRsrq = state.lteRsrq;
                            cellState.lastLteRssnr = state.lteRssnr;
                            cellState.lastLteCqi = state.lteCqi;
                            cellState.lastLteRssi = state.lteRssi;
                            cellState.lastLteLevel = state.lteLevel;
                            cellState.lastLteTimingAdvance = state.lteTimingAdvance;
                            cellState.lastNrSsSinr = state.nrSsSinr;
                            cellState.lastNrSsRsrq = state.nrSsRsrq;
                            cellState.lastNrSsRsrp = state.nrSsRsrp;
                            cellState.lastNrCsiSinr = state.nrCsiSinr;
                            cellState.lastNrCsiRsrq = state.nrCsiRsrq;
                            cellState.lastNrCsiRsrp = state.nrCsiRsrp;
                            cellState.lastNrLevel = state.nrLevel;
                        } catch (Exception e) {
                            EDebug.l(e);
                        }

                        // Counted for every processed snapshot, reported or not; two snapshots
                        // whose type maps to the same name leave that name at 2. If the name
                        // lookup throws, the outer catch drops the rest of the batch.
                        String networkTypeName = NetworkUtils.getNetworkTypeName(state.networkType);
                        if (cellState.networkCounts.containsKey(networkTypeName)) {
                            cellState.networkCounts.put(networkTypeName, cellState.networkCounts.get(networkTypeName) + 1);
                        } else {
                            cellState.networkCounts.put(networkTypeName, 1);
                        }
                        // Wi-Fi is counted on top of the cellular type, so one snapshot taken
                        // while Wi-Fi is connected raises two counters; the "WIFI" count can
                        // therefore be compared with the number of snapshots.
                        if (NetworkUtils.isWifiConnected(SignalStrengthModule.this.context)) {
                            if (cellState.networkCounts.containsKey("WIFI")) {
                                cellState.networkCounts.put("WIFI", cellState.networkCounts.get("WIFI") + 1);
                            } else {
                                cellState.networkCounts.put("WIFI", 1);
                            }
                        }
                        // Each block below follows the same rule: skip the marker
                        // Integer.MAX_VALUE, start a new key at 1, otherwise add 1 to the stored
                        // count. Example: lastGsmRssi values 20, 20 and MAX_VALUE over three
                        // snapshots give {20=2}.
                        if (cellState.lastGsmRssi != Integer.MAX_VALUE) {
                            if (cellState.gsmRssiCounts.containsKey(cellState.lastGsmRssi)) {
                                cellState.gsmRssiCounts.put(cellState.lastGsmRssi, cellState.gsmRssiCounts.get(cellState.lastGsmRssi) + 1);
                            } else {
                                cellState.gsmRssiCounts.put(cellState.lastGsmRssi, 1);
                            }
                        }
                        // Counted on its own, so a snapshot with a GSM bit error rate but no RSSI
                        // still adds here.
                        if (cellState.lastGsmBer != Integer.MAX_VALUE) {
                            if (cellState.gsmBerCounts.containsKey(cellState.lastGsmBer)) {
                                cellState.gsmBerCounts.put(cellState.lastGsmBer, cellState.gsmBerCounts.get(cellState.lastGsmBer) + 1);
                            } else {
                                cellState.gsmBerCounts.put(cellState.lastGsmBer, 1);
                            }
                        }
                        if (cellState.lastCdmaDbm != Integer.MAX_VALUE) {
                            if (cellState.cdmaDbmCounts.containsKey(cellState.lastCdmaDbm)) {
                                cellState.cdmaDbmCounts.put(cellState.lastCdmaDbm, cellState.cdmaDbmCounts.get(cellState.lastCdmaDbm) + 1);
                            } else {
                                cellState.cdmaDbmCounts.put(cellState.lastCdmaDbm, 1);
                            }
                        }
                        if (cellState.lastCdmaEcio != Integer.MAX_VALUE) {
                            if (cellState.cdmaEcioCounts.containsKey(cellState.lastCdmaEcio)) {
                                cellState.cdmaEcioCounts.put(cellState.lastCdmaEcio, cellState.cdmaEcioCounts.get(cellState.lastCdmaEcio) + 1);
                            } else {
                                cellState.cdmaEcioCounts.put(cellState.lastCdmaEcio, 1);
                            }
                        }
                        // For instance, lastLteRsrp -95 on two snapshots and -100 on a third
                        // produce {-95=2, -100=1}, later written as "-95": 2 and "-100": 1.
                        if (cellState.lastLteRsrp != Integer.MAX_VALUE) {
                            if (cellState.lteRsrpCounts.containsKey(cellState.lastLteRsrp)) {
                                cellState.lteRsrpCounts.put(cellState.lastLteRsrp, cellState.lteRsrpCounts.get(cellState.lastLteRsrp) + 1);
                            } else {
                                cellState.lteRsrpCounts.put(cellState.lastLteRsrp, 1);
                            }
                        }
                        if (cellState.lastLteRsrq != Integer.MAX_VALUE) {
                            if (cellState.lteRsrqCounts.containsKey(cellState.lastLteRsrq)) {
                                cellState.lteRsrqCounts.put(cellState.lastLteRsrq, cellState.lteRsrqCounts.get(cellState.lastLteRsrq) + 1);
                            } else {
                                cellState.lteRsrqCounts.put(cellState.lastLteRsrq, 1);
                            }
                        }
                        if (cellState.lastLteRssnr != Integer.MAX_VALUE) {
                            if (cellState.lteRssnrCounts.containsKey(cellState.lastLteRssnr)) {
                                cellState.lteRssnrCounts.put(cellState.lastLteRssnr, cellState.lteRssnrCounts.get(cellState.lastLteRssnr) + 1);
                            } else {
                                cellState.lteRssnrCounts.put(cellState.lastLteRssnr, 1);
                            }
                        }
                        if (cellState.lastLteCqi != Integer.MAX_VALUE) {
                            if (cellState.lteCqiCounts.containsKey(cellState.lastLteCqi)) {
                                cellState.lteCqiCounts.put(cellState.lastLteCqi, cellState.lteCqiCounts.get(cellState.lastLteCqi) + 1);
                            } else {
                                cellState.lteCqiCounts.put(cellState.lastLteCqi, 1);
                            }
                        }
                        // NR values are counted in the same pass as the LTE ones; one snapshot
                        // carrying both technologies adds to histograms of both.
                        if (cellState.lastNrSsSinr != Integer.MAX_VALUE) {
                            if (cellState.nrSsSinrCounts.containsKey(cellState.lastNrSsSinr)) {
                                cellState.nrSsSinrCounts.put(cellState.lastNrSsSinr, cellState.nrSsSinrCounts.get(cellState.lastNrSsSinr) + 1);
                            } else {
                                cellState.nrSsSinrCounts.put(cellState.lastNrSsSinr, 1);
                            }
                        }
                        if (cellState.lastNrSsRsrq != Integer.MAX_VALUE) {
                            if (cellState.nrSsRsrqCounts.containsKey(cellState.lastNrSsRsrq)) {
                                cellState.nrSsRsrqCounts.put(cellState.lastNrSsRsrq, cellState.nrSsRsrqCounts.get(cellState.lastNrSsRsrq) + 1);
                            } else {
                                cellState.nrSsRsrqCounts.put(cellState.lastNrSsRsrq, 1);
                            }
                        }
                        if (cellState.lastNrSsRsrp != Integer.MAX_VALUE) {
                            if (cellState.nrSsRsrpCounts.containsKey(cellState.lastNrSsRsrp)) {
                                cellState.nrSsRsrpCounts.put(cellState.lastNrSsRsrp, cellState.nrSsRsrpCounts.get(cellState.lastNrSsRsrp) + 1);
                            } else {
                                cellState.nrSsRsrpCounts.put(cellState.lastNrSsRsrp, 1);
                            }
                        }
                        if (cellState.lastNrCsiSinr != Integer.MAX_VALUE) {
                            if (cellState.nrCsiSinrCounts.containsKey(cellState.lastNrCsiSinr)) {
                                cellState.nrCsiSinrCounts.put(cellState.lastNrCsiSinr, cellState.nrCsiSinrCounts.get(cellState.lastNrCsiSinr) + 1);
                            } else {
                                cellState.nrCsiSinrCounts.put(cellState.lastNrCsiSinr, 1);
                            }
                        }
                        if (cellState.lastNrCsiRsrq != Integer.MAX_VALUE) {
                            if (cellState.nrCsiRsrqCounts.containsKey(cellState.lastNrCsiRsrq)) {
                                cellState.nrCsiRsrqCounts.put(cellState.lastNrCsiRsrq, cellState.nrCsiRsrqCounts.get(cellState.lastNrCsiRsrq) + 1);
                            } else {
                                cellState.nrCsiRsrqCounts.put(cellState.lastNrCsiRsrq, 1);
                            }
                        }
                        if (cellState.lastNrCsiRsrp != Integer.MAX_VALUE) {
                            if (cellState.nrCsiRsrpCounts.containsKey(cellState.lastNrCsiRsrp)) {
                                cellState.nrCsiRsrpCounts.put(cellState.lastNrCsiRsrp, cellState.nrCsiRsrpCounts.get(cellState.lastNrCsiRsrp) + 1);
                            } else {
                                cellState.nrCsiRsrpCounts.put(cellState.lastNrCsiRsrp, 1);
                            }
                        }
                        // Level histograms count whatever level numbers PhoneState reports; no
                        // range is enforced here.
                        if (cellState.lastGsmLevel != Integer.MAX_VALUE) {
                            if (cellState.gsmLevelCounts.containsKey(cellState.lastGsmLevel)) {
                                cellState.gsmLevelCounts.put(cellState.lastGsmLevel, cellState.gsmLevelCounts.get(cellState.lastGsmLevel) + 1);
                            } else {
                                cellState.gsmLevelCounts.put(cellState.lastGsmLevel, 1);
                            }
                        }
                        if (cellState.lastGsmTimingAdvance != Integer.MAX_VALUE) {
                            if (cellState.gsmTimingAdvanceCounts.containsKey(cellState.lastGsmTimingAdvance)) {
                                cellState.gsmTimingAdvanceCounts.put(cellState.lastGsmTimingAdvance, cellState.gsmTimingAdvanceCounts.get(cellState.lastGsmTimingAdvance) + 1);
                            } else {
                                cellState.gsmTimingAdvanceCounts.put(cellState.lastGsmTimingAdvance, 1);
                            }
                        }
                        if (cellState.lastCdmaLevel != Integer.MAX_VALUE) {
                            if (cellState.cdmaLevelCounts.containsKey(cellState.lastCdmaLevel)) {
                                cellState.cdmaLevelCounts.put(cellState.lastCdmaLevel, cellState.cdmaLevelCounts.get(cellState.lastCdmaLevel) + 1);
                            } else {
                                cellState.cdmaLevelCounts.put(cellState.lastCdmaLevel, 1);
                            }
                        }
                        if (cellState.lastEvdoSnr != Integer.MAX_VALUE) {
                            if (cellState.evdoSnrCounts.containsKey(cellState.lastEvdoSnr)) {
                                cellState.evdoSnrCounts.put(cellState.lastEvdoSnr, cellState.evdoSnrCounts.get(cellState.lastEvdoSnr) + 1);
                            } else {
                                cellState.evdoSnrCounts.put(cellState.lastEvdoSnr, 1);
                            }
                        }
                        // Fed by lastTdscdmaRsrp, which came from PhoneState.tdscdmaRscp.
                        if (cellState.lastTdscdmaRsrp != Integer.MAX_VALUE) {
                            if (cellState.tdscdmaRsrpCounts.containsKey(cellState.lastTdscdmaRsrp)) {
                                cellState.tdscdmaRsrpCounts.put(cellState.lastTdscdmaRsrp, cellState.tdscdmaRsrpCounts.get(cellState.lastTdscdmaRsrp) + 1);
                            } else {
                                cellState.tdscdmaRsrpCounts.put(cellState.lastTdscdmaRsrp, 1);
                            }
                        }
                        if (cellState.lastTdscdmaLevel != Integer.MAX_VALUE) {
                            if (cellState.tdscdmaLevelCounts.containsKey(cellState.lastTdscdmaLevel)) {
                                cellState.tdscdmaLevelCounts.put(cellState.lastTdscdmaLevel, cellState.tdscdmaLevelCounts.get(cellState.lastTdscdmaLevel) + 1);
                            } else {
                                cellState.tdscdmaLevelCounts.put(cellState.lastTdscdmaLevel, 1);
                            }
                        }
                        if (cellState.lastWcdmaRscp != Integer.MAX_VALUE) {
                            if (cellState.wcdmaRscpCounts.containsKey(cellState.lastWcdmaRscp)) {
                                cellState.wcdmaRscpCounts.put(cellState.lastWcdmaRscp, cellState.wcdmaRscpCounts.get(cellState.lastWcdmaRscp) + 1);
                            } else {
                                cellState.wcdmaRscpCounts.put(cellState.lastWcdmaRscp, 1);
                            }
                        }
                        if (cellState.lastLteRssi != Integer.MAX_VALUE) {
                            if (cellState.lteRssiCounts.containsKey(cellState.lastLteRssi)) {
                                cellState.lteRssiCounts.put(cellState.lastLteRssi, cellState.lteRssiCounts.get(cellState.lastLteRssi) + 1);
                            } else {
                                cellState.lteRssiCounts.put(cellState.lastLteRssi, 1);
                            }
                        }
                        if (cellState.lastLteLevel != Integer.MAX_VALUE) {
                            if (cellState.lteLevelCounts.containsKey(cellState.lastLteLevel)) {
                                cellState.lteLevelCounts.put(cellState.lastLteLevel, cellState.lteLevelCounts.get(cellState.lastLteLevel) + 1);
                            } else {
                                cellState.lteLevelCounts.put(cellState.lastLteLevel, 1);
                            }
                        }
                        if (cellState.lastLteTimingAdvance != Integer.MAX_VALUE) {
                            if (cellState.lteTimingAdvanceCounts.containsKey(cellState.lastLteTimingAdvance)) {
                                cellState.lteTimingAdvanceCounts.put(cellState.lastLteTimingAdvance, cellState.lteTimingAdvanceCounts.get(cellState.lastLteTimingAdvance) + 1);
                            } else {
                                cellState.lteTimingAdvanceCounts.put(cellState.lastLteTimingAdvance, 1);
                            }
                        }
                        // Last histogram in the batch; the loop then moves on to the next
                        // PhoneState, whose subscription may be a different one.
                        if (cellState.lastNrLevel != Integer.MAX_VALUE) {
                            if (cellState.nrLevelCounts.containsKey(cellState.lastNrLevel)) {
                                cellState.nrLevelCounts.put(cellState.lastNrLevel, cellState.nrLevelCounts.get(cellState.lastNrLevel) + 1);
                            } else {
                                cellState.nrLevelCounts.put(cellState.lastNrLevel, 1);
                            }
                        }
                    }

                } catch (Exception e) {
                    // An exception here ends processing of this batch; snapshots handled earlier
                    // in the loop remain recorded.
                    EDebug.l(e);
                }
                }
            }
        });
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        startTimestamp = -1;
        finishTimestamp = -1;
        // The stored location is not cleared, so getLocation() still returns it after a reset.
        stateBySubId.clear();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public synchronized Object getResult(int formatId) {
        switch (formatId) {
            case 0:
                return buildDebugJson();
            case 1:
                return buildSubIdMap();
            case 2:
                return buildTestJson();
        }
        return null;
    }

    /**
     * Builds the same key layout as the real output from fixed values, independent of anything
     * collected, so it can be returned while no sample exists. Every histogram key receives the
     * same two entries, "111": 222 and "112": 333.
     */
    private String buildTestJson() {
        String result = null;
        HashMap<Long, String> signalStrengthList = new HashMap<>();
        HashMap<String, Integer> networkList = new HashMap<>();
        HashMap<Integer, Integer> levelList = new HashMap<>();

        signalStrengthList.put(System.currentTimeMillis(), "str here");
        signalStrengthList.put(System.currentTimeMillis(), "str here");
        networkList.put("str here1", 111);
        networkList.put("str here2", 111);
        levelList.put(111, 222);
        levelList.put(112, 333);

        JSONObject finalData = new JSONObject();
        JSONObject signalStrengthListJson = new JSONObject();
        JSONObject networkListJson = new JSONObject();
        JSONObject gsmRssiList = new JSONObject();
        JSONObject gsmBerList = new JSONObject();
        JSONObject cdmaDbmList = new JSONObject();
        JSONObject cdmaEcioList = new JSONObject();
        JSONObject lteRsrpList = new JSONObject();
        JSONObject lteRsrqList = new JSONObject();
        JSONObject lteRssnrList = new JSONObject();
        JSONObject lteCqiList = new JSONObject();
        JSONObject nrSsSinrList = new JSONObject();
        JSONObject nrSsRsrqList = new JSONObject();
        JSONObject nrSsRsrpList = new JSONObject();
        JSONObject nrCsiSinrList = new JSONObject();
        JSONObject nrCsiRsrqList = new JSONObject();
        JSONObject nrCsiRsrpList = new JSONObject();
        JSONObject tdscdmaRsrpList = new JSONObject();
        JSONObject tdscdmaLevelList = new JSONObject();
        JSONObject gsmLevelList = new JSONObject();
        JSONObject gsmTimingAdvanceList = new JSONObject();
        JSONObject evdoSnrList = new JSONObject();
        JSONObject cdmaLevelList = new JSONObject();
        JSONObject lteRssiList = new JSONObject();
        JSONObject lteLevelList = new JSONObject();
        JSONObject lteTimingAdvanceList = new JSONObject();
        JSONObject wcdmaRscpList = new JSONObject();
        JSONObject nrLevelList = new JSONObject();

        try {
            for (long timestamp : signalStrengthList.keySet()) {
                signalStrengthListJson.put(String.valueOf(timestamp), signalStrengthList.get(timestamp));
            }
            for (String network : networkList.keySet()) {
                networkListJson.put(String.valueOf(network), networkList.get(network));
            }
            // The one levelList fills every histogram object, which is why all of them end up
            // identical.
            for (Integer level : levelList.keySet()) {
                gsmRssiList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                gsmBerList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                cdmaDbmList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                cdmaEcioList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteRsrpList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteRsrqList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteRssnrList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteCqiList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrSsSinrList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrSsRsrqList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrSsRsrpList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrCsiSinrList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrCsiRsrqList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrCsiRsrpList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                tdscdmaRsrpList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                tdscdmaLevelList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                gsmLevelList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                gsmTimingAdvanceList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                evdoSnrList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                cdmaLevelList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteRssiList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteLevelList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                lteTimingAdvanceList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                wcdmaRscpList.put(String.valueOf(level), levelList.get(level));
            }
            for (Integer level : levelList.keySet()) {
                nrLevelList.put(String.valueOf(level), levelList.get(level));
            }
            // Unlike the real serializers, every key is written whether or not it has entries.
            finalData.put("GSM_RSSIList", gsmRssiList);
            finalData.put("GSM_BERList", gsmBerList);
            finalData.put("CDMA_dBmList", cdmaDbmList);
            finalData.put("CDMA_ECIOList", cdmaEcioList);
            finalData.put("LTE_RSRPList", lteRsrpList);
            finalData.put("LTE_RSRQList", lteRsrqList);
            finalData.put("LTE_RSSNRList", lteRssnrList);
            finalData.put("LTE_CQIList", lteCqiList);
            finalData.put("NR_SS_SINR", nrSsSinrList);
            finalData.put("NR_SS_RSRQ", nrSsRsrqList);
            finalData.put("NR_SS_RSRP", nrSsRsrpList);
            finalData.put("NR_CSI_SINR", nrCsiSinrList);
            finalData.put("NR_CSI_RSRQ", nrCsiRsrqList);
            finalData.put("NR_CSI_RSRP", nrCsiRsrpList);
            finalData.put("TDSCDMA_RSRP", tdscdmaRsrpList);
            finalData.put("TDSCDMA_LEVEL", tdscdmaLevelList);
            finalData.put("GSM_LEVEL", gsmLevelList);
            finalData.put("GSM_TIMING_ADVANCE", gsmTimingAdvanceList);
            finalData.put("EVDO_SNR", evdoSnrList);
            finalData.put("CDMA_LEVEL", cdmaLevelList);
            finalData.put("LTE_RSSI", lteRssiList);
            finalData.put("LTE_LEVEL", lteLevelList);
            finalData.put("LTE_TIMING_ADVANCE", lteTimingAdvanceList);
            finalData.put("WCDMA_RSCP", wcdmaRscpList);
            finalData.put("NR_LEVEL", nrLevelList);

        } catch (Exception e) {
            EDebug.l(e);
            // A failure while building makes the method return null instead of a partial string.
            finalData = null;
        }
        if (finalData != null) {
            result = finalData.toString();
        }
        return result;
    }


    /**
     * Gets its result by turning each subscription's histograms into JSONObjects inside a plain
     * map; service states, network counts, summary, timestamps and location are not included. A
     * subscription with no counts still gets an entry holding an empty map.
     */
    private HashMap<String, Object> buildSubIdMap() {
        HashMap<String, Object> result = new HashMap<>();
        try {
            for (Integer subId : stateBySubId.keySet()) {
                CellSignalData state = stateBySubId.get(subId);
                if (state == null) {
                    continue;
                }

                HashMap<String, Object> subInfo = new HashMap<>();

                JSONObject signalStrengthList = new JSONObject();
                JSONObject serviceStateList = new JSONObject();
                JSONObject gsmRssiList = new JSONObject();
                JSONObject gsmBerList = new JSONObject();
                JSONObject cdmaDbmList = new JSONObject();
                JSONObject cdmaEcioList = new JSONObject();
                JSONObject lteRsrpList = new JSONObject();
                JSONObject lteRsrqList = new JSONObject();
                JSONObject lteRssnrList = new JSONObject();
                JSONObject lteCqiList = new JSONObject();
                JSONObject nrSsSinrList = new JSONObject();
                JSONObject nrSsRsrqList = new JSONObject();
                JSONObject nrSsRsrpList = new JSONObject();
                JSONObject nrCsiSinrList = new JSONObject();
                JSONObject nrCsiRsrqList = new JSONObject();
                JSONObject nrCsiRsrpList = new JSONObject();
                JSONObject tdscdmaRsrpList = new JSONObject();
                JSONObject tdscdmaLevelList = new JSONObject();
                JSONObject gsmLevelList = new JSONObject();
                JSONObject gsmTimingAdvanceList = new JSONObject();
                JSONObject evdoSnrList = new JSONObject();
                JSONObject cdmaLevelList = new JSONObject();
                JSONObject lteRssiList = new JSONObject();
                JSONObject lteLevelList = new JSONObject();
                JSONObject lteTimingAdvanceList = new JSONObject();
                JSONObject wcdmaRscpList = new JSONObject();
                JSONObject nrLevelList = new JSONObject();

                for (int gsmRssi : state.gsmRssiCounts.keySet()) {
                    gsmRssiList.put(String.valueOf(gsmRssi), state.gsmRssiCounts.get(gsmRssi));
                }
                for (int gsmBer : state.gsmBerCounts.keySet()) {
                    gsmBerList.put(String.valueOf(gsmBer), state.gsmBerCounts.get(gsmBer));
                }
                for (int cdmaDbm : state.cdmaDbmCounts.keySet()) {
                    cdmaDbmList.put(String.valueOf(cdmaDbm), state.cdmaDbmCounts.get(cdmaDbm));
                }
                for (int cdmaEcio : state.cdmaEcioCounts.keySet()) {
                    cdmaEcioList.put(String.valueOf(cdmaEcio), state.cdmaEcioCounts.get(cdmaEcio));
                }
                for (int lteRsrp : state.lteRsrpCounts.keySet()) {
                    lteRsrpList.put(String.valueOf(lteRsrp), state.lteRsrpCounts.get(lteRsrp));
                }
                for (int lteRsrq : state.lteRsrqCounts.keySet()) {
                    lteRsrqList.put(String.valueOf(lteRsrq), state.lteRsrqCounts.get(lteRsrq));
                }
                for (int lteRssnr : state.lteRssnrCounts.keySet()) {
                    lteRssnrList.put(String.valueOf(lteRssnr), state.lteRssnrCounts.get(lteRssnr));
                }
                for (int lteCqi : state.lteCqiCounts.keySet()) {
                    lteCqiList.put(String.valueOf(lteCqi), state.lteCqiCounts.get(lteCqi));
                }
                for (int nrSsSinr : state.nrSsSinrCounts.keySet()) {
                    nrSsSinrList.put(String.valueOf(nrSsSinr), state.nrSsSinrCounts.get(nrSsSinr));
                }
                for (int nrSsRsrq : state.nrSsRsrqCounts.keySet()) {
                    nrSsRsrqList.put(String.valueOf(nrSsRsrq), state.nrSsRsrqCounts.get(nrSsRsrq));
                }
                for (int nrSsRsrp : state.nrSsRsrpCounts.keySet()) {
                    nrSsRsrpList.put(String.valueOf(nrSsRsrp), state.nrSsRsrpCounts.get(nrSsRsrp));
                }
                for (int nrCsiSinr : state.nrCsiSinrCounts.keySet()) {
                    nrCsiSinrList.put(String.valueOf(nrCsiSinr), state.nrCsiSinrCounts.get(nrCsiSinr));
                }
                for (int nrCsiRsrq : state.nrCsiRsrqCounts.keySet()) {
                    nrCsiRsrqList.put(String.valueOf(nrCsiRsrq), state.nrCsiRsrqCounts.get(nrCsiRsrq));
                }
                for (int nrCsiRsrp : state.nrCsiRsrpCounts.keySet()) {
                    nrCsiRsrpList.put(String.valueOf(nrCsiRsrp), state.nrCsiRsrpCounts.get(nrCsiRsrp));
                }
                for (int tdscdmaRsrp : state.tdscdmaRsrpCounts.keySet()) {
                    tdscdmaRsrpList.put(String.valueOf(tdscdmaRsrp), state.tdscdmaRsrpCounts.get(tdscdmaRsrp));
                }
                for (int tdscdmaLevel : state.tdscdmaLevelCounts.keySet()) {
                    tdscdmaLevelList.put(String.valueOf(tdscdmaLevel), state.tdscdmaLevelCounts.get(tdscdmaLevel));
                }
                for (int gsmLevel : state.gsmLevelCounts.keySet()) {
                    gsmLevelList.put(String.valueOf(gsmLevel), state.gsmLevelCounts.get(gsmLevel));
                }
                for (int gsmTimingAdvance : state.gsmTimingAdvanceCounts.keySet()) {
                    gsmTimingAdvanceList.put(String.valueOf(gsmTimingAdvance), state.gsmTimingAdvanceCounts.get(gsmTimingAdvance));
                }
                for (int evdoSnr : state.evdoSnrCounts.keySet()) {
                    evdoSnrList.put(String.valueOf(evdoSnr), state.evdoSnrCounts.get(evdoSnr));
                }
                for (int cdmaLevel : state.cdmaLevelCounts.keySet()) {
                    cdmaLevelList.put(String.valueOf(cdmaLevel), state.cdmaLevelCounts.get(cdmaLevel));
                }
                for (int lteRssi : state.lteRssiCounts.keySet()) {
                    lteRssiList.put(String.valueOf(lteRssi), state.lteRssiCounts.get(lteRssi));
                }
                for (int lteLevel : state.lteLevelCounts.keySet()) {
                    lteLevelList.put(String.valueOf(lteLevel), state.lteLevelCounts.get(lteLevel));
                }
                for (int lteTa : state.lteTimingAdvanceCounts.keySet()) {
                    lteTimingAdvanceList.put(String.valueOf(lteTa), state.lteTimingAdvanceCounts.get(lteTa));
                }
                for (int wcdmaRscp : state.wcdmaRscpCounts.keySet()) {
                    wcdmaRscpList.put(String.valueOf(wcdmaRscp), state.wcdmaRscpCounts.get(wcdmaRscp));
                }
                // Last histogram copied for this subscription before the non-empty lists are
                // attached to subInfo.
                for (int nrLevel : state.nrLevelCounts.keySet()) {
                    nrLevelList.put(String.valueOf(nrLevel), state.nrLevelCounts.get(nrLevel));
                }

                // Same key names and empty-list omission as getJsonResult, so both outputs share
                // one shape per measurement.
                if (signalStrengthList.length() > 0) {
                    subInfo.put("SignalStrengthList", signalStrengthList);
                }
                if (gsmRssiList.length() > 0) {
                    subInfo.put("GSM_RSSIList", gsmRssiList);
                }
                if (gsmBerList.length() > 0) {
                    subInfo.put("GSM_BERList", gsmBerList);
                }
                if (cdmaDbmList.length() > 0) {
                    subInfo.put("CDMA_dBmList", cdmaDbmList);
                }
                if (cdmaEcioList.length() > 0) {
                    subInfo.put("CDMA_ECIOList", cdmaEcioList);
                }
                if (lteRsrpList.length() > 0) {
                    subInfo.put("LTE_RSRPList", lteRsrpList);
                }
                if (lteRsrqList.length() > 0) {
                    subInfo.put("LTE_RSRQList", lteRsrqList);
                }
                if (lteRssnrList.length() > 0) {
                    subInfo.put("LTE_RSSNRList", lteRssnrList);
                }
                if (lteCqiList.length() > 0) {
                    subInfo.put("LTE_CQIList", lteCqiList);
                }

                if (nrSsSinrList.length() > 0) {
                    subInfo.put("NR_SS_SINR", nrSsSinrList);
                }
                if (nrSsRsrqList.length() > 0) {
                    subInfo.put("NR_SS_RSRQ", nrSsRsrqList);
                }
                if (nrSsRsrpList.length() > 0) {
                    subInfo.put("NR_SS_RSRP", nrSsRsrpList);
                }
                if (nrCsiSinrList.length() > 0) {
                    subInfo.put("NR_CSI_SINR", nrCsiSinrList);
                }
                if (nrCsiRsrqList.length() > 0) {
                    subInfo.put("NR_CSI_RSRQ", nrCsiRsrqList);
                }
                if (nrCsiRsrpList.length() > 0) {
                    subInfo.put("NR_CSI_RSRP", nrCsiRsrpList);
                }
                if (tdscdmaRsrpList.length() > 0) {
                    subInfo.put("TDSCDMA_RSRP", tdscdmaRsrpList);
                }
                if (tdscdmaLevelList.length() > 0) {
                    subInfo.put("TDSCDMA_LEVEL", tdscdmaLevelList);
                }
                if (gsmLevelList.length() > 0) {
                    subInfo.put("GSM_LEVEL", gsmLevelList);
                }
                if (gsmTimingAdvanceList.length() > 0) {
                    subInfo.put("GSM_TIMING_ADVANCE", gsmTimingAdvanceList);
                }
                if (evdoSnrList.length() > 0) {
                    subInfo.put("EVDO_SNR", evdoSnrList);
                }
                if (cdmaLevelList.length() > 0) {
                    subInfo.put("CDMA_LEVEL", cdmaLevelList);
                }
                if (lteRssiList.length() > 0) {
                    subInfo.put("LTE_RSSI", lteRssiList);
                }
                if (lteLevelList.length() > 0) {
                    subInfo.put("LTE_LEVEL", lteLevelList);
                }
                if (lteTimingAdvanceList.length() > 0) {
                    subInfo.put("LTE_TIMING_ADVANCE", lteTimingAdvanceList);
                }
                if (wcdmaRscpList.length() > 0) {
                    subInfo.put("WCDMA_RSCP", wcdmaRscpList);
                }
                if (nrLevelList.length() > 0) {
                    subInfo.put("NR_LEVEL", nrLevelList);
                }

                // The key format matches the one getJsonResult writes, so results from both can be
                // looked up by the same id.
                result.put("subId_" + subId.toString(), subInfo);

            }

        } catch (Exception e) {
            // On failure the map built so far is returned, unlike buildDebugJson, which returns
            // null.
            EDebug.l(e);
        }
        return result;
    }

    /**
     * Serializes every subscription into a new root and returns it as a string. Unlike
     * getJsonResult it does not require hasData(), adds NetworkList, leaves out the summary,
     * timestamps and location, and changes no state, so calling it does not affect the next
     * getJsonResult.
     */
    private String buildDebugJson() {
        EDebug.l("SignalStrengthModule::getDebugJsonResult()");
        JSONObject root = new JSONObject();

        try {
            for (Integer subId : stateBySubId.keySet()) {
                CellSignalData state = stateBySubId.get(subId);
                if (state == null) {
                    continue;
                }

                JSONObject deviceState = new JSONObject();
                JSONObject signalStrengthList = new JSONObject();
                JSONObject serviceStateList = new JSONObject();
                JSONObject networkList = new JSONObject();
                JSONObject gsmRssiList = new JSONObject();
                JSONObject gsmBerList = new JSONObject();
                JSONObject cdmaDbmList = new JSONObject();
                JSONObject cdmaEcioList = new JSONObject();
                JSONObject lteRsrpList = new JSONObject();
                JSONObject lteRsrqList = new JSONObject();
                JSONObject lteRssnrList = new JSONObject();
                JSONObject lteCqiList = new JSONObject();
                JSONObject nrSsSinrList = new JSONObject();
                JSONObject nrSsRsrqList = new JSONObject();
                JSONObject nrSsRsrpList = new JSONObject();
                JSONObject nrCsiSinrList = new JSONObject();
                JSONObject nrCsiRsrqList = new JSONObject();
                JSONObject nrCsiRsrpList = new JSONObject();
                JSONObject tdscdmaRsrpList = new JSONObject();
                JSONObject tdscdmaLevelList = new JSONObject();
                JSONObject gsmLevelList = new JSONObject();
                JSONObject gsmTimingAdvanceList = new JSONObject();
                JSONObject evdoSnrList = new JSONObject();
                JSONObject cdmaLevelList = new JSONObject();
                JSONObject lteRssiList = new JSONObject();
                JSONObject lteLevelList = new JSONObject();
                JSONObject lteTimingAdvanceList = new JSONObject();
                JSONObject wcdmaRscpList = new JSONObject();
                JSONObject nrLevelList = new JSONObject();

                // Key order does not matter here because each list is a JSON object.
                for (long timestamp : state.serviceStates.keySet()) {
                    serviceStateList.put(String.valueOf(timestamp), state.serviceStates.get(timestamp));
                }
                for (long timestamp : state.signalStrengths.keySet()) {
                    signalStrengthList.put(String.valueOf(timestamp), state.signalStrengths.get(timestamp));
                }
                for (String network : state.networkCounts.keySet()) {
                    networkList.put(String.valueOf(network), state.networkCounts.get(network));
                }
                for (int gsmRssi : state.gsmRssiCounts.keySet()) {
                    gsmRssiList.put(String.valueOf(gsmRssi), state.gsmRssiCounts.get(gsmRssi));
                }
                for (int gsmBer : state.gsmBerCounts.keySet()) {
                    gsmBerList.put(String.valueOf(gsmBer), state.gsmBerCounts.get(gsmBer));
                }
                for (int cdmaDbm : state.cdmaDbmCounts.keySet()) {
                    cdmaDbmList.put(String.valueOf(cdmaDbm), state.cdmaDbmCounts.get(cdmaDbm));
                }
                for (int cdmaEcio : state.cdmaEcioCounts.keySet()) {
                    cdmaEcioList.put(String.valueOf(cdmaEcio), state.cdmaEcioCounts.get(cdmaEcio));
                }
                for (int lteRsrp : state.lteRsrpCounts.keySet()) {
                    lteRsrpList.put(String.valueOf(lteRsrp), state.lteRsrpCounts.get(lteRsrp));
                }
                for (int lteRsrq : state.lteRsrqCounts.keySet()) {
                    lteRsrqList.put(String.valueOf(lteRsrq), state.lteRsrqCounts.get(lteRsrq));
                }
                for (int lteRssnr : state.lteRssnrCounts.keySet()) {
                    lteRssnrList.put(String.valueOf(lteRssnr), state.lteRssnrCounts.get(lteRssnr));
                }
                for (int lteCqi : state.lteCqiCounts.keySet()) {
                    lteCqiList.put(String.valueOf(lteCqi), state.lteCqiCounts.get(lteCqi));
                }
                for (int nrSsSinr : state.nrSsSinrCounts.keySet()) {
                    nrSsSinrList.put(String.valueOf(nrSsSinr), state.nrSsSinrCounts.get(nrSsSinr));
                }
                for (int nrSsRsrq : state.nrSsRsrqCounts.keySet()) {
                    nrSsRsrqList.put(String.valueOf(nrSsRsrq), state.nrSsRsrqCounts.get(nrSsRsrq));
                }
                for (int nrSsRsrp : state.nrSsRsrpCounts.keySet()) {
                    nrSsRsrpList.put(String.valueOf(nrSsRsrp), state.nrSsRsrpCounts.get(nrSsRsrp));
                }
                for (int nrCsiSinr : state.nrCsiSinrCounts.keySet()) {
                    nrCsiSinrList.put(String.valueOf(nrCsiSinr), state.nrCsiSinrCounts.get(nrCsiSinr));
                }
                for (int nrCsiRsrq : state.nrCsiRsrqCounts.keySet()) {
                    nrCsiRsrqList.put(String.valueOf(nrCsiRsrq), state.nrCsiRsrqCounts.get(nrCsiRsrq));
                }
                for (int nrCsiRsrp : state.nrCsiRsrpCounts.keySet()) {
                    nrCsiRsrpList.put(String.valueOf(nrCsiRsrp), state.nrCsiRsrpCounts.get(nrCsiRsrp));
                }
                for (int tdscdmaRsrp : state.tdscdmaRsrpCounts.keySet()) {
                    tdscdmaRsrpList.put(String.valueOf(tdscdmaRsrp), state.tdscdmaRsrpCounts.get(tdscdmaRsrp));
                }
                for (int tdscdmaLevel : state.tdscdmaLevelCounts.keySet()) {
                    tdscdmaLevelList.put(String.valueOf(tdscdmaLevel), state.tdscdmaLevelCounts.get(tdscdmaLevel));
                }
                for (int gsmLevel : state.gsmLevelCounts.keySet()) {
                    gsmLevelList.put(String.valueOf(gsmLevel), state.gsmLevelCounts.get(gsmLevel));
                }
                for (int gsmTimingAdvance : state.gsmTimingAdvanceCounts.keySet()) {
                    gsmTimingAdvanceList.put(String.valueOf(gsmTimingAdvance), state.gsmTimingAdvanceCounts.get(gsmTimingAdvance));
                }
                for (int evdoSnr : state.evdoSnrCounts.keySet()) {
                    evdoSnrList.put(String.valueOf(evdoSnr), state.evdoSnrCounts.get(evdoSnr));
                }
                for (int cdmaLevel : state.cdmaLevelCounts.keySet()) {
                    cdmaLevelList.put(String.valueOf(cdmaLevel), state.cdmaLevelCounts.get(cdmaLevel));
                }
                for (int lteRssi : state.lteRssiCounts.keySet()) {
                    lteRssiList.put(String.valueOf(lteRssi), state.lteRssiCounts.get(lteRssi));
                }
                for (int lteLevel : state.lteLevelCounts.keySet()) {
                    lteLevelList.put(String.valueOf(lteLevel), state.lteLevelCounts.get(lteLevel));
                }
                for (int lteTa : state.lteTimingAdvanceCounts.keySet()) {
                    lteTimingAdvanceList.put(String.valueOf(lteTa), state.lteTimingAdvanceCounts.get(lteTa));
                }
                for (int wcdmaRscp : state.wcdmaRscpCounts.keySet()) {
                    wcdmaRscpList.put(String.valueOf(wcdmaRscp), state.wcdmaRscpCounts.get(wcdmaRscp));
                }
                for (int nrLevel : state.nrLevelCounts.keySet()) {
                    nrLevelList.put(String.valueOf(nrLevel), state.nrLevelCounts.get(nrLevel));
                }

                if (signalStrengthList.length() > 0) {
                    deviceState.put("SignalStrengthList", signalStrengthList);
                }
                if (serviceStateList.length() > 0) {
                    deviceState.put("ServiceStateList", serviceStateList);
                }
                // Only this serializer writes the network counts, including the extra "WIFI"
                // counter.
                if (networkList.length() > 0) {
                    deviceState.put("NetworkList", networkList);
                }

                if (gsmRssiList.length() > 0) {
                    deviceState.put("GSM_RSSIList", gsmRssiList);
                }
                if (gsmBerList.length() > 0) {
                    deviceState.put("GSM_BERList", gsmBerList);
                }
                if (cdmaDbmList.length() > 0) {
                    deviceState.put("CDMA_dBmList", cdmaDbmList);
                }
                if (cdmaEcioList.length() > 0) {
                    deviceState.put("CDMA_ECIOList", cdmaEcioList);
                }
                if (lteRsrpList.length() > 0) {
                    deviceState.put("LTE_RSRPList", lteRsrpList);
                }
                if (lteRsrqList.length() > 0) {
                    deviceState.put("LTE_RSRQList", lteRsrqList);
                }
                if (lteRssnrList.length() > 0) {
                    deviceState.put("LTE_RSSNRList", lteRssnrList);
                }
                if (lteCqiList.length() > 0) {
                    deviceState.put("LTE_CQIList", lteCqiList);
                }
                if (nrSsSinrList.length() > 0) {
                    deviceState.put("NR_SS_SINR", nrSsSinrList);
                }
                if (nrSsRsrqList.length() > 0) {
                    deviceState.put("NR_SS_RSRQ", nrSsRsrqList);
                }
                if (nrSsRsrpList.length() > 0) {
                    deviceState.put("NR_SS_RSRP", nrSsRsrpList);
                }
                if (nrCsiSinrList.length() > 0) {
                    deviceState.put("NR_CSI_SINR", nrCsiSinrList);
                }
                if (nrCsiRsrqList.length() > 0) {
                    deviceState.put("NR_CSI_RSRQ", nrCsiRsrqList);
                }
                if (nrCsiRsrpList.length() > 0) {
                    deviceState.put("NR_CSI_RSRP", nrCsiRsrpList);
                }
                if (tdscdmaRsrpList.length() > 0) {
                    deviceState.put("TDSCDMA_RSRP", tdscdmaRsrpList);
                }
                if (tdscdmaLevelList.length() > 0) {
                    deviceState.put("TDSCDMA_LEVEL", tdscdmaLevelList);
                }
                if (gsmLevelList.length() > 0) {
                    deviceState.put("GSM_LEVEL", gsmLevelList);
                }
                if (gsmTimingAdvanceList.length() > 0) {
                    deviceState.put("GSM_TIMING_ADVANCE", gsmTimingAdvanceList);
                }
                if (evdoSnrList.length() > 0) {
                    deviceState.put("EVDO_SNR", evdoSnrList);
                }
                if (cdmaLevelList.length() > 0) {
                    deviceState.put("CDMA_LEVEL", cdmaLevelList);
                }
                if (lteRssiList.length() > 0) {
                    deviceState.put("LTE_RSSI", lteRssiList);
                }
                if (lteLevelList.length() > 0) {
                    deviceState.put("LTE_LEVEL", lteLevelList);
                }
                if (lteTimingAdvanceList.length() > 0) {
                    deviceState.put("LTE_TIMING_ADVANCE", lteTimingAdvanceList);
                }
                if (wcdmaRscpList.length() > 0) {
                    deviceState.put("WCDMA_RSCP", wcdmaRscpList);
                }
                if (nrLevelList.length() > 0) {
                    deviceState.put("NR_LEVEL", nrLevelList);
                }
                // Each subscription is written even when all its lists are empty, giving an empty
                // object.
                root.put("subId_" + subId.toString(), deviceState);
            }

        } catch (Exception e) {
            EDebug.l(e);
            // Any failure discards the whole result, so callers receive null rather than a partial
            // string.
            root = null;
        }
        String result = null;
        if (root != null) {
            result = root.toString();
        }
        return result;
    }
}
