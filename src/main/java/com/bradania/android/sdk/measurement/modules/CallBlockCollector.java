/*
 * Counts, per subscription, call set-ups that look blocked: the call goes off-hook within a few
 * seconds of an idle state while the radio was recently out of service or kept reporting weak
 * signal. Counts are kept per radio technology (GSM, 3G, LTE, NR). start() copies the location and
 * posts each batch of phone states to a background HandlerThread. There the collector's monitor is
 * held while the CallBlockCounter for each subscription id is updated. The result methods read the
 * same counters under that monitor, and reset() clears them.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CallBlockCollector implements MeasurementModule {

    /**
     * Maps a subscription id to its counter. Entries are created on the handler thread the first
     * time a state for that id arrives, and are removed only by reset().
     */
    private HashMap<Integer, CallBlockCounter> blockCounters;
    /**
     * Holds a copy of the most recent non-null location passed to start(). It is never cleared,
     * and hasData() needs it to be non-null.
     */
    private Location lastLocation = null;
    private HandlerThread handlerThread;
    
    /**
     * A value of -1 means no collection window is open. The first processed batch after reset() or
     * getJsonResult() stamps it. getJsonResult() stamps finishTimestamp, and both go back to -1
     * afterwards.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    private final int gsmSignalThreshold = -101; //GSM -101dBm
    private final int wcdmaSignalThreshold = -110; //WCDMA -110dBm
    private final int lteRsrpThreshold = -114; //LTE -114dBm
    private final int lteRsrqThreshold = -17; //LTE -17dB
    private final int nrRsrpThreshold = -114; //NR -114dBm
    private final int nrRsrqThreshold = -17; //NR -17dB
    /**
     * Besides limiting how old a weak-signal sample may be, this also bounds how recent an
     * out-of-service sample must be for an off-hook to count.
     */
    private final int signalWindowMs = 6000; //6sec window for min rxlev
    private final int callWindowMs = 3000; //3sec window for end of call
    /**
     * For example, two LTE readings with RSRP -120 dBm taken within 6 s leave two samples after
     * trimming, which is enough. A single one is not.
     */
    private final int minSamples = 2; //two samples in time window
    private Context context;

    /**
     * The map must exist before reset() runs, because reset() clears it.
     */
    public CallBlockCollector(Context context) {
        this.context = context.getApplicationContext();
        blockCounters = new HashMap<>();
        reset();
    }

    /**
     * Merges the counts into the caller's object under "subId_<id>" and reuses an entry already
     * there. Zero counts are left out. If hasData() is false the object is left untouched.
     * Counters are not cleared here, so later calls report running totals until reset().
     */
    @Override
    public synchronized void getJsonResult(JSONObject result, boolean addLocation, boolean addTimestamps) {
        EDebug.l("CallBlock::getJsonResult()");
        if(!hasData()) {
            EDebug.l("CallBlock::getJsonResult: INVALID result");
            return;
        }
        // Stamped before the loop, so every subscription in one call gets the same finish time.
        finishTimestamp = System.currentTimeMillis();
        try {
            for (Integer id : blockCounters.keySet()) {
                CallBlockCounter counter = blockCounters.get(id);
                if (counter == null) {
                    continue;
                }

                if(!result.has("subId_" + id)) {
                    result.put("subId_" + id, new JSONObject());
                }
                JSONObject resultSubId = (JSONObject) result.get("subId_" + id);

                if (counter.gsmCount != 0)
                    resultSubId.put("CallBlockGSM", counter.gsmCount);
                if (counter.wcdmaCount != 0)
                    resultSubId.put("CallBlock3G", counter.wcdmaCount);
                if (counter.lteCount != 0)
                    resultSubId.put("CallBlockLTE", counter.lteCount);
                if (counter.nrCount != 0)
                    resultSubId.put("CallBlockNR", counter.nrCount);
                if (addTimestamps) {
                    resultSubId.put("StartTimestamp", startTimestamp);
                    resultSubId.put("FinishTimestamp", finishTimestamp);
                }
                if (addLocation) {
                    resultSubId.put("Location", LocationUtils.convertLocationToJson(lastLocation));
                }
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
        // Runs even when the loop threw partway, so a partly filled result still closes the
        // timestamp window.
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Returns on the first counter with a non-zero count, and lastLocation decides the answer. So
     * the result is true only when some subscription has counted a block and a location has been
     * seen.
     */
    @Override
    public synchronized boolean hasData() {
        for (Integer id : blockCounters.keySet()) {
            CallBlockCounter counter = blockCounters.get(id);
            if(counter == null || !counter.hasData()){
                continue;
            }
            if(lastLocation != null) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "CallBlock";
    }

    /**
     * A null states array returns before any thread or location work. The location is copied on
     * the caller's thread. The states are processed later, in posting order, on the single looper
     * thread.
     */
    @Override
    public void start(final Location location, final PhoneState... states) {
        if(states == null) {
            EDebug.l("@ CallBlock::start(): pState == null");
            return;
        }
        // Recreates the thread after stop() has quit it, so start() can be called again after
        // stop().
        if(handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED){
            handlerThread = new HandlerThread("CallBlock");
            handlerThread.start();
        }
        if (location != null) {
            lastLocation = new Location(location);
        }

        Handler myHandler = new Handler(handlerThread.getLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CallBlockCollector.this) {
                try {
                    // Only the first batch after a reset or a reported result sets the start time.
                    // Later batches keep it.
                    if(startTimestamp == -1){
                        startTimestamp = System.currentTimeMillis();
                    }
                    for(PhoneState state : states){
                        // A key present with a null value is also replaced, so the get() below
                        // never returns null.
                        if (!blockCounters.containsKey(state.subscriptionId) || blockCounters.get(state.subscriptionId) == null) {
                            blockCounters.put(state.subscriptionId, new CallBlockCounter());
                        }
                        CallBlockCounter callBlockCounter = blockCounters.get(state.subscriptionId);

                        boolean outOfService = state.serviceState == ServiceState.STATE_OUT_OF_SERVICE;
                        // When callState holds Integer.MAX_VALUE, lCallState is used instead.
                        // dataState falls back to dataConnection in the same way.
                        int callState = state.callState == Integer.MAX_VALUE ? state.lCallState : state.callState;
                        int dataState = state.dataState == Integer.MAX_VALUE ? state.dataConnection : state.dataState;
                        int networkType = state.networkType;
                        boolean dataDisconnected = dataState == TelephonyManager.DATA_DISCONNECTED || dataState == TelephonyManager.DATA_SUSPENDED;
                        PCellInfo thisCell = state.servingCell;

                        Integer defaultSubscriptionId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                        if(defaultSubscriptionId!=null && defaultSubscriptionId.intValue()!=state.subscriptionId) {
                            // calls on a subscription other than the default one are ignored
                            if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                                // Because the state becomes idle, the idle step below refreshes
                                // lastIdleTimestamp for this subscription, so it can never reach
                                // the off-hook counting step.
                                callState = TelephonyManager.CALL_STATE_IDLE;
                            }
                        }
                        // lastActiveTimestamp is the time of the latest out-of-service sample. Its
                        // initial value of -1 makes the recency test fail until one is seen.
                        if(outOfService) {
                            callBlockCounter.lastActiveTimestamp = System.currentTimeMillis();
                        }

                        // At most one list gets a sample per state, chosen by the serving cell
                        // type. For LTE and NR, either a low RSRP or a low RSRQ is enough. All
                        // four lists are trimmed on every state with a serving cell.
                        if (thisCell != null) {   //save signal samples
                            if (thisCell.getType().contentEquals("Gsm") && thisCell.latestGsmRssi () != null && thisCell.latestGsmRssi () < gsmSignalThreshold) {
                                callBlockCounter.gsmSamples.add(System.currentTimeMillis());
                            }
                            else if (thisCell.getType().contentEquals("Wcdma") && thisCell.latestWcdmaRscp() != null && thisCell.latestWcdmaRscp() < wcdmaSignalThreshold) {
                                callBlockCounter.wcdmaSamples.add(System.currentTimeMillis());
                            } else if (thisCell.getType().contentEquals("Lte") && (
                                       (thisCell.latestLteRsrp()!=null && thisCell.latestLteRsrp() < lteRsrpThreshold) ||
                                       (thisCell.latestLteRsrq()!=null && thisCell.latestLteRsrq() < lteRsrqThreshold) ) ) {
                                callBlockCounter.lteSamples.add(System.currentTimeMillis());
                            } else if (thisCell.getType().contentEquals("Nr") && (
                                      (thisCell.latestNrSsRsrp()!=null && thisCell.latestNrSsRsrp() < nrRsrpThreshold) ||
                                      (thisCell.latestNrSsRsrq()!=null && thisCell.latestNrSsRsrq() < nrRsrqThreshold) ) ) {
                                callBlockCounter.nrSamples.add(System.currentTimeMillis());
                            }
                            trimSamples(callBlockCounter);
                        }

                        // Each idle state moves this time forward, so the off-hook test measures
                        // from the last idle state seen.
                        if(callState==TelephonyManager.CALL_STATE_IDLE){
                            callBlockCounter.lastIdleTimestamp = System.currentTimeMillis();
                        }

                        // For example, idle seen at t=10000 ms and off-hook at t=12500 ms gives
                        // 2500 ≤ 3000, so the call may count. If idle has never been seen (-1),
                        // the difference is huge and nothing counts. Each off-hook state inside
                        // the window adds one again.
                        if(callState==TelephonyManager.CALL_STATE_OFFHOOK && System.currentTimeMillis() - callBlockCounter.lastIdleTimestamp <= callWindowMs) {
                            // GSM counts on a recent out-of-service sample or enough weak samples
                            // alone. The 3G, LTE and NR checks below also need data to be
                            // disconnected or suspended when relying on samples.
                            if (NetworkUtils.is2G(networkType) && (System.currentTimeMillis() - callBlockCounter.lastActiveTimestamp <= signalWindowMs || hasEnoughSamples("Gsm", callBlockCounter))) {
                                callBlockCounter.gsmCount++;
                            }
                            if (NetworkUtils.is3G(networkType) && (System.currentTimeMillis() - callBlockCounter.lastActiveTimestamp <= signalWindowMs || (hasEnoughSamples("Wcdma", callBlockCounter) && dataDisconnected))) {
                                callBlockCounter.wcdmaCount++;
                            }
                            if (NetworkUtils.is4G(networkType) && (System.currentTimeMillis() - callBlockCounter.lastActiveTimestamp <= signalWindowMs || (hasEnoughSamples("Lte", callBlockCounter) && dataDisconnected))) {
                                callBlockCounter.lteCount++;
                            }
                            if (NetworkUtils.is5G(networkType) && (System.currentTimeMillis() - callBlockCounter.lastActiveTimestamp <= signalWindowMs ||  (hasEnoughSamples("Nr", callBlockCounter) && dataDisconnected))) {
                                callBlockCounter.nrCount++;
                            }
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                }
            }
        });
    }

    /**
     * quit() stops the looper, and states still queued are not processed. Counters and the
     * location are kept.
     */
    @Override
    public void stop() {
        if(handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        blockCounters.clear();
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * Mode 0 returns a JSON string without zero counts, mode 1 a map, and mode 2 a JSON string
     * with all four counts. Any other mode gives null.
     */
    @Override
    public synchronized Object getResult(int mode) {
        if(mode == 0) {
            return toJsonNonZero(); //by default only non-zero values
        }
        else if(mode == 1) {
            return toMap();
        }
        else if(mode == 2) {
            return toJsonAll();
        }
        return null;
    }

    /**
     * An exception leaves the entries added so far and logs it. Subscriptions with all-zero counts
     * still appear as empty maps.
     */
    private HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        try {
            for (Integer id : blockCounters.keySet()) {
                CallBlockCounter counter = blockCounters.get(id);
                if (counter == null) {
                    continue;
                }
                HashMap<String, Object> resultSubId = new HashMap<>();
                if (counter.gsmCount != 0) {
                    resultSubId.put("CallBlockGSM", counter.gsmCount);
                }
                if (counter.wcdmaCount != 0) {
                    resultSubId.put("CallBlock3G", counter.wcdmaCount);
                }
                if (counter.lteCount != 0) {
                    resultSubId.put("CallBlockLTE", counter.lteCount);
                }
                if (counter.nrCount != 0) {
                    resultSubId.put("CallBlockNR", counter.nrCount);
                }
                result.put("subId_" + id.toString(), resultSubId);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }
        return result;
    }

    /**
     * Writes every count, zeros included, for each subscription.
     */
    private String toJsonAll() {
        JSONObject result = new JSONObject();
        try {
            for (Integer id : blockCounters.keySet()) {
                CallBlockCounter counter = blockCounters.get(id);
                if (counter == null) {
                    continue;
                }
                JSONObject resultSubId = new JSONObject();


                resultSubId.put("CallBlockGSM", counter.gsmCount);

                resultSubId.put("CallBlock3G", counter.wcdmaCount);

                resultSubId.put("CallBlockLTE", counter.lteCount);

                resultSubId.put("CallBlockNR", counter.nrCount);

                result.put("subId_" + id.toString(), resultSubId);
            }

        } catch (Exception e) {
            // A failure turns the whole result into null rather than a partial string.
            result = null;
        }
        return result != null ? result.toString() : null;
    }

    /**
     * Same shape as mode 2, but zero counts are omitted, so a subscription with no blocks becomes
     * an empty object.
     */
    private String toJsonNonZero() {
        JSONObject result = new JSONObject();
        try {
            for (Integer id : blockCounters.keySet()) {
                CallBlockCounter counter = blockCounters.get(id);
                if (counter == null) {
                    continue;
                }
                JSONObject resultSubId = new JSONObject();

                if (counter.gsmCount != 0) {
                    resultSubId.put("CallBlockGSM", counter.gsmCount);
                }
                if (counter.wcdmaCount != 0) {
                    resultSubId.put("CallBlock3G", counter.wcdmaCount);
                }
                if (counter.lteCount != 0) {
                    resultSubId.put("CallBlockLTE", counter.lteCount);
                }
                if (counter.nrCount != 0) {
                    resultSubId.put("CallBlockNR", counter.nrCount);
                }
                result.put("subId_" + id.toString(), resultSubId);
            }

        } catch (Exception e) {
            result = null;
        }
        return result != null ? result.toString() : null;
    }

    /**
     * An unknown type name returns false.
     */
    private boolean hasEnoughSamples(String type, CallBlockCounter counter){
        if(type.contentEquals("Gsm")){
            return counter.gsmSamples.size() >= minSamples;
        }
        else if(type.contentEquals("Wcdma")){
            return counter.wcdmaSamples.size() >= minSamples;
        }
        else if(type.contentEquals("Lte")){
            return counter.lteSamples.size() >= minSamples;
        }
        else if(type.contentEquals("Nr")){
            return counter.nrSamples.size() >= minSamples;
        }
        return false;
    }

    /**
     * Keeps only timestamps at most 6000 ms old, rebuilding each list. For example, at now=20000
     * the samples 13000, 15000 and 19000 become 15000 and 19000, because 7000 ms is over the
     * window.
     */
    private void trimSamples(CallBlockCounter callBlockCounter){
        List<Long> tmpList = new ArrayList<>();
        for(long sample : callBlockCounter.gsmSamples){
            if(System.currentTimeMillis() - sample <= signalWindowMs){
                tmpList.add(sample);
            }
        }
        callBlockCounter.gsmSamples = new ArrayList<>(tmpList);
        tmpList.clear();
        for(long sample : callBlockCounter.wcdmaSamples){
            if(System.currentTimeMillis() - sample <= signalWindowMs){
                tmpList.add(sample);
            }
        }
        callBlockCounter.wcdmaSamples = new ArrayList<>(tmpList);
        tmpList.clear();
        for(long sample : callBlockCounter.lteSamples){
            if(System.currentTimeMillis() - sample <= signalWindowMs){
                tmpList.add(sample);
            }
        }
        callBlockCounter.lteSamples = new ArrayList<>(tmpList);
        tmpList.clear();
        for(long sample : callBlockCounter.nrSamples){
            if(System.currentTimeMillis() - sample <= signalWindowMs){
                tmpList.add(sample);
            }
        }
        callBlockCounter.nrSamples = new ArrayList<>(tmpList);
    }

    /**
     * Per-subscription state. The counts only grow until reset(), and the sample lists hold
     * timestamps of weak-signal readings.
     */
    public class CallBlockCounter implements BlockStatus {
        int gsmCount;
        int wcdmaCount;
        int lteCount;
        int nrCount;
        List<Long> gsmSamples = new ArrayList<>();
        List<Long> wcdmaSamples = new ArrayList<>();
        List<Long> lteSamples = new ArrayList<>();
        List<Long> nrSamples = new ArrayList<>();
        long lastActiveTimestamp = -1;
        /**
         * Starts at -1, so an off-hook state before any idle state cannot pass the 3 s window.
         */
        long lastIdleTimestamp = -1;

        private CallBlockCounter() {
        }

        @Override
        public boolean hasData() {
            int totalCount = gsmCount + wcdmaCount + lteCount + nrCount;
            if(totalCount > 0) {
                return true;
            }
            return false;
        }
    }
}
