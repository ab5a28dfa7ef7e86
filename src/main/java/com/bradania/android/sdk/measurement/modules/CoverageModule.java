/*
 * Tallies, per SIM subscription, how many PhoneState samples fall in each service state and how
 * often service drops to out-of-service, then reports those tallies. start copies the location and
 * posts each batch to a background handler thread, where counting runs under the module's monitor.
 * The reporting methods take the same monitor, so a report never sees a half-applied batch.
 * Tallies live in a map keyed by subscription id and persist until reset; getJsonResult clears
 * only the start and finish timestamps.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.ServiceState;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.network.LocationUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class CoverageModule implements MeasurementModule {

    private Context appContext;
    /**
     * Copy of the latest non-null location passed to start; reset leaves it in place, and hasData
     * requires it to be non-null.
     */
    private Location lastLocation = null;

    /**
     * -1 means no batch has been counted since construction, reset or the last getJsonResult; the
     * first counted batch after that sets it.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * One tally per subscription id, created on that id's first sample; it is written on the
     * handler thread and read by the reporting methods, always under this object's monitor.
     */
    private HashMap<Integer, SubscriptionState> subscriptionStates;
    private HandlerThread handlerThread;

    public CoverageModule(Context context){
        subscriptionStates = new HashMap<>();
        this.appContext = context.getApplicationContext();
        // reset clears this map, so the map has to be created before this call.
        reset();
    }

    @Override
    public void start(Location location, final PhoneState... states) {

        if (states == null) {
            EDebug.l("@ CoverageModule::start(): pState == null");
            return;
        }
        if(location != null){
            // Copied so that later changes the caller makes to its Location don't alter the stored
            // one.
            lastLocation = new Location(location);
        }

        // create thread
        if(handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED){
            // A quit thread is replaced only once it reports TERMINATED; otherwise the existing
            // thread is reused.
            handlerThread = new HandlerThread("Coverage");
            handlerThread.start();
        }
        // run Runnable to count service states per subscription
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Counting holds the same monitor as the synchronized reporting methods, so a
                // batch and a report never interleave.
                synchronized (CoverageModule.this) {
                try {
                    if (startTimestamp == -1)
                        startTimestamp = System.currentTimeMillis();

                    // Example for one subscription with samples IN, OUT, OUT, IN, OUT:
                    // outOfServiceNum ends at 2, outOfServiceTime at 3 and inServiceTime at 2.
                    for (PhoneState phoneState : states) {
                        // A key mapped to null is treated like a missing key and gets a fresh
                        // tally.
                        if (!subscriptionStates.containsKey(phoneState.subscriptionId) || subscriptionStates.get(phoneState.subscriptionId) == null) {
                            subscriptionStates.put(phoneState.subscriptionId, new SubscriptionState());
                        }
                        SubscriptionState subState = subscriptionStates.get(phoneState.subscriptionId);
                        subState.currentState = phoneState.serviceState;

                        // The skipped sample still sets currentState, but previousState keeps the
                        // last counted state, so the next transition is compared against that
                        // state.
                        if (subState.currentState == Integer.MAX_VALUE)
                            continue;

                        // A fresh tally's previousState is 0, the value of STATE_IN_SERVICE, so a
                        // first sample that is out of service counts as one drop.
                        if (subState.previousState != subState.currentState && subState.currentState == ServiceState.STATE_OUT_OF_SERVICE) {
                            subState.outOfServiceNum++;
                        }

                        // Each sample adds one to its state's counter, so these are sample counts.
                        // Any other state value updates previousState without counting.
                        switch (subState.currentState) {
                            case ServiceState.STATE_EMERGENCY_ONLY:
                                subState.emergencyOnlyTime++;
                                break;
                            case ServiceState.STATE_IN_SERVICE:
                                subState.inServiceTime++;
                                break;
                            case ServiceState.STATE_OUT_OF_SERVICE:
                                subState.outOfServiceTime++;
                                break;
                            case ServiceState.STATE_POWER_OFF:
                                subState.powerOffTime++;
                                break;
                        }
                        subState.previousState = subState.currentState;
                    }
                } catch (Exception e) {
                    // A failure, such as a null element in states, ends the rest of this batch;
                    // subscriptions already handled keep their updates.
                    EDebug.l(e);
                }
                }
            }
        });
    }

    @Override
    public void stop() {
        // HandlerThread.quit drops any batches still queued; a later start creates a new thread
        // once this one has terminated.
        if(handlerThread != null)
            handlerThread.quit();
    }

    @Override
    public synchronized void reset() {
        startTimestamp = -1;
        finishTimestamp = -1;
        // lastLocation is kept, so hasData can become true again with the old location as soon as
        // new samples are counted.
        subscriptionStates.clear();
    }

    @Override
    public synchronized boolean hasData() {

        // Returns true only when some subscription has a nonzero counter and a location is stored;
        // an empty map gives false.
        for (Integer key: subscriptionStates.keySet())
        {
            BlockStatus subState = subscriptionStates.get(key);
            if(subState != null && subState.hasData()){
                return lastLocation != null;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "Coverage";
    }

    @Override
    public synchronized void getJsonResult(JSONObject obj, boolean includeLocation, boolean includeTimestamps) {
        EDebug.l("CoverageModule::getJsonResult()");
        // With no data, obj is left untouched.
        if(!hasData()){
            EDebug.l("CoverageModule::getJsonResult: INVALID result");
            return;
        }

        finishTimestamp = System.currentTimeMillis();
        JSONObject simValue = null;

        try{
            for (Integer key: subscriptionStates.keySet()) {

                SubscriptionState subState = subscriptionStates.get(key);

                if(subState == null)
                    continue;

                // An existing subId object in obj is reused, so keys already in it are kept and
                // matching keys are overwritten.
                if(!obj.has("subId_" + key)){
                    obj.put("subId_" + key, new JSONObject());
                }
                simValue = (JSONObject)obj.get("subId_" + key);

                // Zero counters are left out, so a subscription with only in-service samples gets
                // just in_serv_state_tim.
                if (subState.outOfServiceNum != 0) {
                    simValue.put("out_of_serv_state_num", subState.outOfServiceNum);
                }
                if (subState.outOfServiceTime != 0) {
                    simValue.put("out_of_serv_state_tim", subState.outOfServiceTime);
                }
                if (subState.inServiceTime != 0) {
                    simValue.put("in_serv_state_tim", subState.inServiceTime);
                }
                if (subState.emergencyOnlyTime != 0) {
                    simValue.put("emerg_only_state_tim", subState.emergencyOnlyTime);
                }
                if (subState.powerOffTime != 0) {
                    simValue.put("power_off_state_tim", subState.powerOffTime);
                }

                if (includeTimestamps) {
                    // StartTimestamp can be -1 here when no batch has run since the last call,
                    // because the counters survive that call but the timestamp does not.
                    simValue.put("StartTimestamp", startTimestamp);
                    simValue.put("FinishTimestamp", finishTimestamp);
                }

                if (includeLocation)
                    simValue.put("Location", LocationUtils.convertLocationToJson(lastLocation));
            }
        }catch (Exception e){
            // A failure partway through leaves the objects already written in obj.
            EDebug.l(e);
        }
        // Only the window timestamps are cleared. Counters keep accumulating, so the next report
        // covers all samples since reset, while its StartTimestamp comes from the first batch
        // after this call.
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public synchronized Object getResult(int type) {
        // Type 0 gives the compact JSON string, 1 a map of string values, and 2 the JSON string
        // with every counter; any other value gives null. No hasData check is made here.
        if (type == 0) {
            return toCompactJsonString();
        }
        if (type == 1) {
            return toMap();
        }
        if (type == 2) {
            return toJsonString();
        }
        return null;
    }

    private String toJsonString() {
        JSONObject simValue;
        JSONObject obj = new JSONObject();
        try {
            for (Integer key: subscriptionStates.keySet()) {

                SubscriptionState subState = subscriptionStates.get(key);
                if(subState == null)
                    continue;

                simValue = new JSONObject();

                // Unlike the compact form, every counter is written, zeros included.
                simValue.put("out_of_serv_state_num", subState.outOfServiceNum);
                simValue.put("out_of_serv_state_tim", subState.outOfServiceTime);
                simValue.put("in_serv_state_tim", subState.inServiceTime);
                simValue.put("emerg_only_state_tim", subState.emergencyOnlyTime);
                simValue.put("power_off_state_tim", subState.powerOffTime);

                obj.put("subId_" + key.toString(), simValue);
            }
        } catch (Exception e) {
            // Any failure turns the whole result into null rather than a partial string.
            obj = null;
        }
        return obj != null ? obj.toString() : null;
    }

    private HashMap<String, Object> toMap() {

        HashMap<String, Object> map = new HashMap<>();
        try{
            for (Integer key: subscriptionStates.keySet()) {

                SubscriptionState subState = subscriptionStates.get(key);
                if(subState == null)
                    continue;

                HashMap<String, String> subscriptionMap = new HashMap<>();

                // Counters are stored as decimal strings with zeros omitted, so a tally with all
                // zeros still maps to an empty map.
                if (subState.outOfServiceNum != 0) {
                    subscriptionMap.put("out_of_serv_state_num", String.valueOf(subState.outOfServiceNum));
                }
                if (subState.outOfServiceTime != 0) {
                    subscriptionMap.put("out_of_serv_state_tim", String.valueOf(subState.outOfServiceTime));
                }
                if (subState.inServiceTime != 0) {
                    subscriptionMap.put("in_serv_state_tim", String.valueOf(subState.inServiceTime));
                }
                if (subState.emergencyOnlyTime != 0) {
                    subscriptionMap.put("emerg_only_state_tim", String.valueOf(subState.emergencyOnlyTime));
                }
                if (subState.powerOffTime != 0) {
                    subscriptionMap.put("power_off_state_tim", String.valueOf(subState.powerOffTime));
                }

                map.put("subId_" + key.toString(), subscriptionMap);
            }
        }catch (Exception e){
            // On failure the map built so far is returned.
            EDebug.l(e);
        }
        return map;
    }

    private String toCompactJsonString() {
        JSONObject simValue;
        JSONObject obj = new JSONObject();
        try {
            for (Integer key: subscriptionStates.keySet()) {

                SubscriptionState subState = subscriptionStates.get(key);
                if(subState == null)
                    continue;

                simValue = new JSONObject();

                // Example: outOfServiceNum 2 and inServiceTime 5 give
                // {"subId_1":{"out_of_serv_state_num":2,"in_serv_state_tim":5}} for subscription
                // 1.
                if (subState.outOfServiceNum != 0) {
                    simValue.put("out_of_serv_state_num", subState.outOfServiceNum);
                }
                if (subState.outOfServiceTime != 0) {
                    simValue.put("out_of_serv_state_tim", subState.outOfServiceTime);
                }
                if (subState.inServiceTime != 0) {
                    simValue.put("in_serv_state_tim", subState.inServiceTime);
                }
                if (subState.emergencyOnlyTime != 0) {
                    simValue.put("emerg_only_state_tim", subState.emergencyOnlyTime);
                }
                if (subState.powerOffTime != 0) {
                    simValue.put("power_off_state_tim", subState.powerOffTime);
                }

                // A tally whose counters are all zero still appears here, as an empty object.
                obj.put("subId_" + key.toString(), simValue);
            }
        } catch (Exception e) {
            obj = null;
        }
        return obj != null ? obj.toString() : null;
    }

    /**
     * Tally for one subscription; the private constructor means it is created only by this module,
     * in start.
     */
    public class SubscriptionState implements BlockStatus{
        int outOfServiceNum;
        int outOfServiceTime;
        int inServiceTime;
        int emergencyOnlyTime;
        int powerOffTime;

        /**
         * currentState holds the latest sample, even a skipped Integer.MAX_VALUE; previousState
         * holds the last counted state and starts at 0.
         */
        int currentState;
        int previousState;

        private SubscriptionState() {}

        @Override
        public boolean hasData() {
            // outOfServiceNum grows only when outOfServiceTime grows too, so this is true once any
            // of the four recognised states has been counted.
            return (outOfServiceNum +
                    outOfServiceTime +
                    inServiceTime +
                    emergencyOnlyTime +
                    powerOffTime) > 0;
        }
    }
}
