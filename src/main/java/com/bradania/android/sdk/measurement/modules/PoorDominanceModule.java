/*
 * Builds, per subscription, a histogram of how many non-serving cells on the serving cell's
 * channel and technology have a signal above the serving cell's signal minus 5. start() posts work
 * to a background HandlerThread, which folds each PhoneState's cell list into a SubscriptionState
 * keyed by subscription id; hasData, getJsonResult, getResult and reset use that same map under
 * the instance lock. The first batch the thread handles sets startTime, and getJsonResult stamps
 * finishTime and then clears both. Results are written as "subId_<id>" objects holding the
 * histogram.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PCellInfo;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PoorDominanceModule implements MeasurementModule {

    private Context context;
    private Location lastLocation = null;
    /**
     * -1 means no batch has been handled since the last reset or report; volatile because the
     * handler thread writes it and caller threads read and clear it.
     */
    private volatile long startTime = -1;
    private volatile long finishTime = -1;
    /**
     * Keyed by subscription id; entries are created lazily on the handler thread and guarded by
     * the instance lock.
     */
    private HashMap<Integer, SubscriptionState> subscriptions;
    private HandlerThread thread;

    public PoorDominanceModule(Context applicationContext) {
        this.subscriptions = new HashMap<>();
        this.context = applicationContext.getApplicationContext();
        this.reset();
    }

    @Override
    public synchronized void getJsonResult(JSONObject root, boolean includeLocation, boolean includeTimestamp) {
        EDebug.l("PoorDominanceModule::getJsonResult()");

        // False when no subscription has counts yet, or when no location has been received.
        if (!this.hasData()) {
            EDebug.l("PoorDominanceModule::getJsonResult: INVALID result");
            return;
        }

        finishTime = System.currentTimeMillis();
        try {
            for (Map.Entry<Integer, SubscriptionState> subscription : this.subscriptions.entrySet()) {

                SubscriptionState subscriptionState = subscription.getValue();
                if (subscriptionState == null)
                    continue;

                String subIdKey = "subId_" + subscription.getKey();
                // An object already stored under this key in root is reused, so fields other code
                // placed there are kept alongside these.
                if (!root.has(subIdKey)) {
                    root.put(subIdKey, new JSONObject());
                }
                JSONObject jSubSubParentSummary = (JSONObject) root.get(subIdKey);

                if (subscriptionState.counts.size() > 0) {
                    jSubSubParentSummary.put("PoorDominance", NetworkUtils.sparseArrayToJson(subscriptionState.counts));
                }

                // Every subscription gets the same start and finish times.
                if (includeTimestamp) {
                    jSubSubParentSummary.put("StartTimestamp", startTime);
                    jSubSubParentSummary.put("FinishTimestamp", finishTime);
                }
                if (includeLocation) {
                    jSubSubParentSummary.put("Location", LocationUtils.convertLocationToJson(lastLocation));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        // The times are cleared even after an exception, but the counts are not, so a later report
        // still includes them unless reset() is called.
        startTime = finishTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        for (Map.Entry<Integer, SubscriptionState> subscription : this.subscriptions.entrySet()) {
            SubscriptionState subscriptionState = subscription.getValue();
            if (subscriptionState == null || !subscriptionState.hasData()) {
                continue;
            }

            // The loop returns at the first subscription with counts, so a missing location makes
            // the whole check false.
            if (lastLocation == null) {
                return false;
            }

            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "PoorDominance";

    }

    @Override
    public void start(final Location location, final PhoneState... states) {

        if (states == null) {
            EDebug.l("@ PoorDominanceModule::start(): pState == null");
            return;

        }

        // A new thread is created on first use, and again once a thread stopped by stop() has
        // terminated.
        if (this.thread == null || this.thread.getState() == Thread.State.TERMINATED) {
            this.thread = new HandlerThread("PoorDominance");
            this.thread.start();
        }

        // Copied so that later changes to the caller's object do not alter the stored one; a null
        // location keeps the previous value.
        if (location != null)
            this.lastLocation = new Location(location);

        (new Handler(this.thread.getLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set on the handler thread, so it records when the first batch was processed,
                    // not when start() was called.
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    }

                    // Shares the instance lock with hasData, getJsonResult, getResult and reset,
                    // so the map is never read while it is being updated.
                    synchronized (PoorDominanceModule.this) {
                    for (PhoneState state : states) {
                        // A missing entry or a null value is replaced with an empty state.
                        if (!subscriptions.containsKey(state.subscriptionId)
                                || subscriptions.get(state.subscriptionId) == null) {
                            subscriptions.put(state.subscriptionId, new SubscriptionState());
                        }

                        SubscriptionState subscriptionState = subscriptions.get(state.subscriptionId);

                        List<CellInfo> infoList = state.cellInfoList;
                        // With an empty list the subscription still gets an entry, but its empty
                        // counts do not make it count as having data.
                        if (infoList != null && !infoList.isEmpty())

                            PoorDominanceModule.countDominance(infoList, subscriptionState.counts);
                        else

                            EDebug.l("@ PoorDominanceModule:: cellInfoList.isEmpty()");

                    }
                    }

                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
    }

    // Counts the other cells on the serving channel and technology whose signal is
    // above the serving cell's signal minus 5, and records how often each count occurs.
    public static void countDominance(List<CellInfo> list, SparseIntArray ret) {

        PCellInfo reg = PCellInfo.fromRegisteredCell(list);
        List<PCellInfo> pcells = PCellInfo.fromUnregisteredCells(list);

        // Without a serving cell or neighbour list nothing is recorded.
        if (pcells == null || reg == null) {
            return;
        }


        // The serving signal is taken from the first available of GSM RSSI, WCDMA RSCP, LTE RSRP,
        // NR SS-RSRP; MAX_VALUE marks none found.
        int raw;
        if (reg.latestGsmRssi() != null) {
            raw = reg.latestGsmRssi();
        } else if(reg.latestWcdmaRscp() != null) {
            raw = reg.latestWcdmaRscp();
        } else if(reg.latestLteRsrp() != null) {
            raw = reg.latestLteRsrp();
        } else if(reg.latestNrSsRsrp() != null) {
            raw = reg.latestNrSsRsrp();
        } else {
            raw = Integer.MAX_VALUE;
        }

        String type = reg.getType();
        int channel = reg.getChannelNumber();

        if (raw == Integer.MAX_VALUE || channel == Integer.MAX_VALUE)
            return;

        // Example: serving RSRP -100 gives a threshold of -105; a neighbour at -103 on the same
        // channel and type counts, while one at -106 does not.
        raw -= 5;

        int count = 0;

        for (PCellInfo p : pcells) {
            int other;
            if (p.latestGsmRssi() != null) {
                other = p.latestGsmRssi();
            } else if(p.latestWcdmaRscp() != null) {
                other = p.latestWcdmaRscp();
            } else if(p.latestLteRsrp() != null) {
                other = p.latestLteRsrp();
            } else if(p.latestNrSsRsrp() != null) {
                other = p.latestNrSsRsrp();
            } else {
                // MIN_VALUE can never exceed the threshold, so neighbours with no signal reading
                // are never counted.
                other = Integer.MIN_VALUE;
            }

            String otherType = p.getType();
            int otherChannel = p.getChannelNumber();

            if (other > raw && otherChannel == channel && type.contentEquals(otherType)) {
                count++;
            }

        }

        // Zero is never recorded, so every histogram key is at least 1.
        if (count == 0) {
            return;
        }

        // Example: with ret {2:3} a count of 2 becomes {2:4}; a count of 1 with no key yet reads
        // -1 and is stored as {1:1}.
        int prevCount = ret.get(count, -1);
        if (prevCount == -1) {
            ret.put(count, 1);
        } else {
            ret.put(count, prevCount + 1);
        }
    }

    @Override
    public void stop() {
        if (this.thread != null) {
            // Quitting discards tasks not yet run; the next start() creates a new thread once this
            // one has terminated.
            this.thread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        this.startTime = this.finishTime = -1;

        // Clears all counts; the last location is kept.
        subscriptions.clear();
    }

    @Override
    public Location getLocation() {
        return this.lastLocation;
    }

    // 0: result as JSON string, 1: result as map, 2: sample JSON string
    @Override
    public synchronized Object getResult(int resulttype) {
        if (resulttype == 0) {
            return this.buildResultJson();
        } else if (resulttype == 1) {
            return this.buildResultMap();
        } else if (resulttype == 2) {
            return this.buildSampleJson();
        }
        // Any other type returns null.
        return null;
    }

    /**
     * Returns a fixed example histogram, not measured data: count 1 seen twice, counts 2 and 3
     * seen three times each.
     */
    private String buildSampleJson() {
        String result = null;
        JSONObject jSample = new JSONObject();

        SparseIntArray sarr = new SparseIntArray();
        sarr.put(1, 2);
        sarr.put(2, 3);
        sarr.put(3, 3);

        try {
            jSample.put("PoorDominance", NetworkUtils.sparseArrayToJson(sarr));
        } catch (Exception e) {
            jSample = null;
        }
        if (jSample != null) {
            result = jSample.toString();
        }
        return result;
    }

    /**
     * Same shape as the JSON result, but as a map; on an exception the error is logged and the
     * entries built so far are returned.
     */
    private HashMap<String, Object> buildResultMap() {
        HashMap<String, Object> jSub = new HashMap<String, Object>();

        try {
            for (Map.Entry<Integer, SubscriptionState> subscription : this.subscriptions.entrySet()) {

                SubscriptionState subscriptionState = subscription.getValue();
                if (subscriptionState == null)
                    continue;

                HashMap<String, Object> jSubSubChild = new HashMap<String, Object>();

                if (subscriptionState.counts.size() != 0) {
                    jSubSubChild.put("PoorDominance", NetworkUtils.sparseArrayToJson(subscriptionState.counts));
                }

                // Subscriptions with no counts still appear, with an empty map.
                jSub.put("subId_" + subscription.getKey().toString(), jSubSubChild);
            }
        } catch (Exception e) {

            EDebug.l(e);
        }
        return jSub;
    }

    /**
     * Unlike the map form, any exception yields null rather than a partial result.
     */
    private String buildResultJson() {
        JSONObject jSub = null;
        String result = null;

        jSub = new JSONObject();

        try {
            for (Map.Entry<Integer, SubscriptionState> subscription : this.subscriptions.entrySet()) {

                SubscriptionState subscriptionState = subscription.getValue();
                if (subscriptionState == null)
                    continue;

                JSONObject jSubSubChild = new JSONObject();

                if (subscriptionState.counts.size() != 0) {
                    jSubSubChild.put("PoorDominance", NetworkUtils.sparseArrayToJson(subscriptionState.counts));
                }

                jSub.put("subId_" + subscription.getKey().toString(), jSubSubChild);
            }
        } catch (Exception e) {
            jSub = null;
        }

        if (jSub != null) {
            result = jSub.toString();
        }

        return result;
    }


    /**
     * Histogram for one subscription, mapping a neighbour count to how many times that count was
     * seen; its constructor is private, so only code within the module creates instances.
     */
    public class SubscriptionState implements BlockStatus {
        SparseIntArray counts;

        private SubscriptionState() {
            counts = new SparseIntArray();
        }

        @Override
        public boolean hasData() {
            return counts.size() > 0;
        }
    }


}
