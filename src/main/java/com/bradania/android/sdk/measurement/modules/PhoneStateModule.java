/*
 * Sorts each sampled phone state, per subscription ID, into one of four buckets (idle, call only,
 * data session only, or both) and counts how often each bucket occurs. start stores a copy of the
 * location and posts the classification to a background handler thread that updates statsBySubId
 * under the module's monitor, the same lock that the synchronized readers and reset hold. A call
 * or data state equal to Integer.MAX_VALUE falls back to a second field, and a sample still
 * missing either one is not counted. An off-hook call on a subscription other than the default one
 * is counted as idle. Results are merged into a caller's JSON tree or returned as a JSON string or
 * map.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.LocationUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PhoneStateModule implements MeasurementModule {

    /**
     * Thread whose looper runs the posted tallies; recreated by start once stop has let it
     * terminate.
     */
    private HandlerThread handlerThread;

    private Context context;
    /**
     * Last non-null location given to start; hasData is false while it is null.
     */
    private Location location = null;
    /**
     * Entries are created on a subscription's first sample and cleared only by reset.
     */
    private HashMap<Integer, Counters> statsBySubId = new HashMap<>();
    /**
     * -1 means unset; set by the first tally after a reset or export and by getJsonResult
     * respectively.
     */
    private volatile long startTime = -1, finishTime = -1;

    public PhoneStateModule(final Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public synchronized void getJsonResult(JSONObject jRoot, boolean getLocation, boolean getTimestamps) {
        EDebug.l("PhoneState::getJsonResult()");
        if (!hasData()) {
            EDebug.l("PhoneState::getJsonResult: INVALID result");
            return;
        }
        finishTime = System.currentTimeMillis();
        try  {
            JSONObject jCurr;
            Counters currCounters;
            for (Integer subId : statsBySubId.keySet()) {
                currCounters = statsBySubId.get(subId);
                if (currCounters == null) continue;
                if (!jRoot.has("subId_" + subId)) jRoot.put("subId_" + subId, new JSONObject());
                jCurr = (JSONObject) jRoot.get("subId_" + subId);
                if (currCounters.idle != 0) jCurr.put("state_idle", currCounters.idle);
                if (currCounters.call != 0) jCurr.put("state_call", currCounters.call);
                if (currCounters.session != 0) jCurr.put("state_session", currCounters.session);
                if (currCounters.callAndSession != 0) jCurr.put("state_call_and_session", currCounters.callAndSession);

                if (getTimestamps) {
                    jCurr.put("StartTimestamp", startTime);
                    jCurr.put("FinishTimestamp", finishTime);
                }
                if (getLocation) {
                    jCurr.put("Location", LocationUtils.convertLocationToJson(location));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        startTime = -1; finishTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        Counters currCounters;
        for (Integer subId : statsBySubId.keySet()) {
            currCounters = statsBySubId.get(subId);
            if (currCounters == null || !currCounters.hasData()) continue;
            if (location != null) return true;
            break;
        }
        return false;
    }

    @Override
    public String getName() {
        return "PhoneState";
    }

    @Override
    public void start(Location currLocation, final PhoneState... states) {
        if (states == null) {
            EDebug.l("@ PhoneState::start(): pState == null");
            return;
        }
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PhoneState");
            handlerThread.start();
        }
        if (currLocation != null) {
            location = new Location(currLocation);
        }
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PhoneStateModule.this) {
                try {
                    if (startTime == -1) startTime = System.currentTimeMillis();
                    Counters curr;
                    int inCall, inSession, callState, dataState;
                    for (PhoneState pState : states) {
                        if (!(statsBySubId.containsKey(pState.subscriptionId) && statsBySubId.get(pState.subscriptionId) != null))
                            statsBySubId.put(pState.subscriptionId, new Counters());
                        curr = statsBySubId.get(pState.subscriptionId);
                        // Integer.MAX_VALUE marks an unset value; for example, callState MAX_VALUE
                        // and lCallState 2 gives 2.
                        callState = (pState.callState != Integer.MAX_VALUE) ? pState.callState : pState.lCallState;
                        dataState = (pState.dataState != Integer.MAX_VALUE) ? pState.dataState : pState.dataConnection;
                        // Looked up for every state; when it returns null, no call state is
                        // remapped.
                        Integer init = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
                        // For example, with default subscription 1, an off-hook sample for
                        // subscription 2 is treated as idle; a ringing state is not remapped.
                        if (init != null && init != pState.subscriptionId && callState == TelephonyManager.CALL_STATE_OFFHOOK) callState = TelephonyManager.CALL_STATE_IDLE;
                        // A sample missing either state after the fallbacks adds to no bucket.
                        if (callState != Integer.MAX_VALUE && dataState != Integer.MAX_VALUE) {
                            // Every call state other than IDLE, including RINGING, counts as in a
                            // call.
                            inCall = (callState == TelephonyManager.CALL_STATE_IDLE ? 0 : 1);
                            // Only DATA_CONNECTED counts as a session; connecting or suspended
                            // count as no session.
                            inSession = (dataState == TelephonyManager.DATA_CONNECTED ? 1 : 0);
                            // Exactly one of the four buckets is incremented per counted sample;
                            // for example, in a call with no data gives call, and in a call with
                            // data gives callAndSession.
                            if (!(inCall != 0 || inSession != 0)) curr.idle++;
                            if ((inCall != 0) && !(inSession != 0)) curr.call++;
                            if (!(inCall != 0) && (inSession != 0)) curr.session++;
                            if ((inCall != 0) && (inSession != 0)) curr.callAndSession++;
                        }
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
                }
            }
        });
    }

    @Override
    public void stop() {
        // HandlerThread.quit drops tallies still queued; counts and location stay.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        statsBySubId.clear();
        startTime = -1; finishTime = -1;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Object getResult(int format) {
        // 0: non-zero JSON string, 1: map, 2: full JSON string
        if (format == 0) return toJsonStringNonZero();
        if (format == 1) return toMap();
        if (format == 2) return toJsonString();
        return null;
    }

    /**
     * Writes all four buckets, zeros included; returns null if anything throws.
     */
    private synchronized String toJsonString() {
        String strRet = null;
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();
            Counters currCounters;
            JSONObject jCurr;
            for (Integer subId : statsBySubId.keySet()) {
                currCounters = statsBySubId.get(subId);
                if (currCounters == null) continue;
                jCurr = new JSONObject();
                jCurr.put("state_idle",  currCounters.idle);
                jCurr.put("state_call",  currCounters.call);
                jCurr.put("state_session",  currCounters.session);
                jCurr.put("state_call_and_session",  currCounters.callAndSession);
                jObject.put("subId_" + subId.toString(), jCurr);
            }
        } catch (Exception e) {
            jObject = null;
        }
        if (jObject != null) {
            strRet = jObject.toString();
        }
        return strRet;
    }

    /**
     * Values are decimal strings, zeros omitted; a subscription with no counts still maps to an
     * empty map.
     */
    private synchronized HashMap<String, Object> toMap() {
        HashMap<String, Object> ret = new HashMap<>();
        try {
            Counters currCounters;
            HashMap<String, Object> currMap;
            for (Integer subId : statsBySubId.keySet()) {
                currCounters = statsBySubId.get(subId);
                if (currCounters == null) continue;
                currMap = new HashMap<>();
                if (currCounters.idle != 0) currMap.put("state_idle", String.valueOf(currCounters.idle));
                if (currCounters.call != 0) currMap.put("state_call", String.valueOf(currCounters.call));
                if (currCounters.session != 0) currMap.put("state_session", String.valueOf(currCounters.session));
                if (currCounters.callAndSession != 0) currMap.put("state_call_and_session", String.valueOf(currCounters.callAndSession));
                ret.put("subId_" + subId.toString(), currMap);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return ret;
    }

    /**
     * Zeros are omitted, so a subscription with no counts appears as an empty object; returns null
     * if anything throws.
     */
    private synchronized String toJsonStringNonZero() {
        String strRet = null;
        JSONObject jObject = null;
        try {
            jObject = new JSONObject();
            Counters currCounters;
            JSONObject jCurr;
            for (Integer subId : statsBySubId.keySet()) {
                currCounters = statsBySubId.get(subId);
                if (currCounters == null) continue;
                jCurr = new JSONObject();
                if (currCounters.idle != 0) jCurr.put("state_idle",  currCounters.idle);
                if (currCounters.call != 0) jCurr.put("state_call",  currCounters.call);
                if (currCounters.session != 0) jCurr.put("state_session",  currCounters.session);
                if (currCounters.callAndSession != 0) jCurr.put("state_call_and_session",  currCounters.callAndSession);
                jObject.put("subId_" + subId.toString(), jCurr);
            }
        } catch (Exception e) {
            jObject = null;
        }
        if (jObject != null) {
            strRet = jObject.toString();
        }
        return strRet;
    }

    /**
     * Four bucket tallies for one subscription, created only by the module.
     */
    public class Counters implements BlockStatus {
        int idle, call, session, callAndSession;

        private Counters() {}

        @Override
        public boolean hasData() {
            return (idle + call + session + callAndSession) > 0;
        }
    }

}
