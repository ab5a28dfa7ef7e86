/*
 * Counts, per subscription ID, how often sampled phone states report each data-connection state,
 * and while connected, which of four speed bands the current download and upload speeds fall into.
 * start stores a copy of the location and posts one tally to a background handler thread. That
 * tally updates the shared statsBySubId map while holding the module's monitor, which
 * getJsonResult, hasData, reset and getResult also hold, so a tally never interleaves with a read.
 * startTime is set by the first tally after a reset or an export, and finishTime is set when
 * getJsonResult runs. Results are merged into a caller's JSON tree with optional timestamps and
 * location, or returned as a JSON string or a map.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.job.NetworkState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.network.LocationUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PacketTrafficAndQualityModule implements MeasurementModule {

    /**
     * Thread whose looper runs the posted tallies in order; start creates it lazily and recreates
     * it once stop has let it terminate.
     */
    private HandlerThread handlerThread;

    private Context context;
    /**
     * Copy of the last non-null location given to start; hasData reports false while it is still
     * null.
     */
    private Location location = null;
    /**
     * -1 means unset; startTime is written by the tally on the handler thread and read by
     * getJsonResult on the caller's thread.
     */
    private volatile long startTime = -1, finishTime = -1;

    /**
     * Entries are created on a subscription's first sample and removed only by reset, so counts
     * keep growing across exports.
     */
    private HashMap<Integer, Counters> statsBySubId = new HashMap<>();

    /**
     * Refreshed from NetworkState.getInstance() at the start of each tally and used only for the
     * speed readings.
     */
    private NetworkState networkState;

    public PacketTrafficAndQualityModule(Context context) {
        // Keeps the application context instead of the one passed in.
        this.context = context.getApplicationContext();
        // Starts with an empty map and both timestamps unset.
        reset();
    }

    /**
     * Returns without touching jRoot when hasData is false; otherwise each subscription's non-zero
     * counters go into the object under "subId_<id>", and an existing object under that key is
     * reused so fields other code already wrote there are kept.
     */
    @Override
    public synchronized void getJsonResult(JSONObject jRoot, boolean getLocation, boolean getTimestamps) {
        EDebug.l("PacketTrafficAndQualityModule::getJsonResult()");
        if (!hasData()) {
            EDebug.l("PacketTrafficAndQualityModule::getJsonResult: INVALID result");
            return;
        }
        // Ends the interval at export time, so it runs from the first tally after the last reset
        // or export up to this call.
        finishTime = System.currentTimeMillis();
        try  {
            JSONObject jCurr;
            Counters currCounters;
            for (Integer subId : statsBySubId.keySet()) {
                currCounters = statsBySubId.get(subId);
                if (currCounters == null) continue;
                // For example, subscription 2 uses the key "subId_2", which is created only if
                // jRoot lacks it.
                if (!jRoot.has("subId_" + subId)) jRoot.put("subId_" + subId, new JSONObject());
                // If that key holds something other than a JSONObject, the cast throws; the catch
                // below logs it and keeps the subscriptions already written.
                jCurr = (JSONObject) jRoot.get("subId_" + subId);
                // A zero counter is left out, so a band that never occurred is missing instead of
                // written as 0.
                if (currCounters.dlExcellent != 0) jCurr.put("DL_MIP_Excel", currCounters.dlExcellent);
                if (currCounters.dlGood != 0)jCurr.put("DL_MIP_Good", currCounters.dlGood);
                if (currCounters.dlModerate !=0) jCurr.put("DL_MIP_Mod", currCounters.dlModerate);
                if (currCounters.dlPoor != 0) jCurr.put("DL_MIP_Poor", currCounters.dlPoor);
                if (currCounters.ulExcellent != 0) jCurr.put("UL_MIP_Excel", currCounters.ulExcellent);
                if (currCounters.ulGood != 0) jCurr.put("UL_MIP_Good", currCounters.ulGood);
                if (currCounters.ulModerate != 0) jCurr.put("UL_MIP_Mod", currCounters.ulModerate);
                if (currCounters.ulPoor != 0) jCurr.put("UL_MIP_Poor", currCounters.ulPoor);
                if (currCounters.psConnected != 0) jCurr.put("PS_Connected", currCounters.psConnected);
                if (currCounters.psConnecting != 0) jCurr.put("PS_Connecting", currCounters.psConnecting);
                if (currCounters.psDisconnected != 0) jCurr.put("PS_Disconnected", currCounters.psDisconnected);
                if (currCounters.psSuspended != 0) jCurr.put("PS_Suspended", currCounters.psSuspended);
                if (currCounters.psUnknown != 0) jCurr.put("PS_Unknown", currCounters.psUnknown);
                if (getTimestamps) {
                    // Every subscription gets the same start and finish timestamps.
                    jCurr.put("StartTimestamp", startTime);
                    jCurr.put("FinishTimestamp", finishTime);
                }
                if (getLocation) {
                    // hasData has already confirmed that location is non-null.
                    jCurr.put("Location", LocationUtils.convertLocationToJson(location));
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        // Only the timestamps are cleared, not the counters, so the next tally opens a new
        // interval while the counts keep accumulating until reset.
        startTime = -1; finishTime = -1;
    }

    /**
     * True only if at least one subscription has a non-zero counter and a location is stored; the
     * break returns false at the first subscription with data when location is null.
     */
    @Override
    public synchronized boolean hasData() {
        Counters curr;
        for (Integer subId : statsBySubId.keySet()) {
            curr = statsBySubId.get(subId);
            if (curr == null || !curr.hasData()) continue;
            if (location != null) return true;
            break;
        }
        return false;
    }

    @Override
    public String getName() {
        return "PacketTrafficAndQuality";
    }

    /**
     * A null varargs array logs and returns before any thread is created or location stored; each
     * other call queues exactly one tally for all the given states.
     */
    @Override
    public void start(Location currLocation, final PhoneState... states) {
        if ( states == null) {
            EDebug.l("@ PacketTrafficAndQualityModule::start(): pState == null");
            return;
        }
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PacketTrafficAndQuality");
            handlerThread.start();
        }
        if (currLocation != null) {
            // Copied with Location's copy constructor, so later changes to the caller's object
            // don't reach the stored one.
            location = new Location(currLocation);
        }
        // A new Handler on each call, bound to the same looper, so tallies from successive calls
        // run one after another.
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            synchronized (PacketTrafficAndQualityModule.this) {
            try {
                networkState = NetworkState.getInstance();
                // Set only by the first tally after a reset or an export.
                if (startTime == -1) startTime = System.currentTimeMillis();
                Counters curr;
                for (PhoneState pState : states) {
                    // Adds fresh counters if the subscription is missing or mapped to null.
                    if (! (statsBySubId.containsKey(pState.subscriptionId) && statsBySubId.get(pState.subscriptionId) != null))
                        statsBySubId.put(pState.subscriptionId, new Counters());
                    curr = statsBySubId.get(pState.subscriptionId);
                    // Each of the five recognised values matches one line only; any other
                    // dataState value is counted in none of these.
                    if (pState.dataState == TelephonyManager.DATA_CONNECTED) curr.psConnected++;
                    if (pState.dataState == TelephonyManager.DATA_CONNECTING) curr.psConnecting++;
                    if (pState.dataState == TelephonyManager.DATA_DISCONNECTED) curr.psDisconnected++;
                    if (pState.dataState == TelephonyManager.DATA_SUSPENDED) curr.psSuspended++;
                    if (pState.dataState == -1) curr.psUnknown++;
                    // Speed bands are sampled only while the data state is connected.
                    if (pState.dataState == TelephonyManager.DATA_CONNECTED) {
                        double down = networkState.getDownloadSpeed();
                        // A negative speed is skipped; otherwise 5.0 counts as excellent, 3.2 as
                        // good, 1.0 as moderate and 0.5 as poor.
                        if (down >= 0) {
                            if (down >= 5) curr.dlExcellent++;
                            else if (down >= 3) curr.dlGood++;
                            else if (down >= 1) curr.dlModerate++;
                            else curr.dlPoor++;
                        }
                        double up = networkState.getUploadSpeed();
                        if (up >= 0) {
                            if (up >= 5) curr.ulExcellent++;
                            else if (up >= 3) curr.ulGood++;
                            else if (up >= 1) curr.ulModerate++;
                            else curr.ulPoor++;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception partway through the loop leaves the states before it counted.
                EDebug.l(e);
            }
            }
            }
        });
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            // Ends the looper; HandlerThread.quit drops tallies still queued, while counters and
            // location are kept.
            handlerThread.quit();
        }
    }

    @Override
    public synchronized void reset() {
        startTime = -1; finishTime = -1;
        statsBySubId.clear();
    }

    @Override
    public Location getLocation() {
        // Returns the stored object itself, not a copy.
        return location;
    }

    @Override
    public synchronized Object getResult(int format) {
        // 0: non-zero JSON string, 1: map, 2: full JSON string
        if (format == 0) return toJsonStringNonZero();
        if (format == 1) return toMap();
        if (format == 2) return toJsonString();
        return null;
    }

    /**
     * Writes all thirteen counters, zeros included, for each subscription; returns null if
     * anything throws, never a partial string.
     */
    private String toJsonString() {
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
                jCurr.put("DL_MIP_Excel", currCounters.dlExcellent);
                jCurr.put("DL_MIP_Good", currCounters.dlGood);
                jCurr.put("DL_MIP_Mod", currCounters.dlModerate);
                jCurr.put("DL_MIP_Poor", currCounters.dlPoor);
                jCurr.put("UL_MIP_Excel", currCounters.ulExcellent);
                jCurr.put("UL_MIP_Good", currCounters.ulGood);
                jCurr.put("UL_MIP_Mod", currCounters.ulModerate);
                jCurr.put("UL_MIP_Poor", currCounters.ulPoor);
                jCurr.put("PS_Connected", currCounters.psConnected);
                jCurr.put("PS_Connecting", currCounters.psConnecting);
                jCurr.put("PS_Disconnected", currCounters.psDisconnected);
                jCurr.put("PS_Suspended", currCounters.psSuspended);
                jCurr.put("PS_Unknown", currCounters.psUnknown);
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
     * Values are decimal strings and zero counters are omitted; a subscription whose counters are
     * all zero still gets an empty map, and on an exception the entries built so far are returned.
     */
    private HashMap<String, Object> toMap() {
        HashMap<String, Object> ret = new HashMap<>();
        try {
            Counters currCounters;
            HashMap<String, Object> currMap;
            for (Integer subId : statsBySubId.keySet()) {
                currCounters = statsBySubId.get(subId);
                if (currCounters == null) continue;
                currMap = new HashMap<>();
                if (currCounters.dlExcellent != 0) currMap.put("DL_MIP_Excel", String.valueOf(currCounters.dlExcellent));
                if (currCounters.dlGood != 0)currMap.put("DL_MIP_Good", String.valueOf(currCounters.dlGood));
                if (currCounters.dlModerate != 0) currMap.put("DL_MIP_Mod", String.valueOf(currCounters.dlModerate));
                if (currCounters.dlPoor != 0) currMap.put("DL_MIP_Poor", String.valueOf(currCounters.dlPoor));
                if (currCounters.ulExcellent != 0) currMap.put("UL_MIP_Excel", String.valueOf(currCounters.ulExcellent));
                if (currCounters.ulGood != 0) currMap.put("UL_MIP_Good", String.valueOf(currCounters.ulGood));
                if (currCounters.ulModerate != 0) currMap.put("UL_MIP_Mod", String.valueOf(currCounters.ulModerate));
                if (currCounters.ulPoor != 0) currMap.put("UL_MIP_Poor", String.valueOf(currCounters.ulPoor));
                if (currCounters.psConnected != 0) currMap.put("PS_Connected", String.valueOf(currCounters.psConnected));
                if (currCounters.psConnecting != 0) currMap.put("PS_Connecting", String.valueOf(currCounters.psConnecting));
                if (currCounters.psDisconnected != 0) currMap.put("PS_Disconnected", String.valueOf(currCounters.psDisconnected));
                if (currCounters.psSuspended != 0) currMap.put("PS_Suspended", String.valueOf(currCounters.psSuspended));
                if (currCounters.psUnknown != 0) currMap.put("PS_Unknown", String.valueOf(currCounters.psUnknown));
                ret.put("subId_" + subId.toString(), currMap);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return ret;
    }

    /**
     * Same as toJsonString except zero counters are omitted, so a subscription with no counts
     * appears as an empty object.
     */
    private String toJsonStringNonZero() {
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
                if (currCounters.dlExcellent != 0) jCurr.put("DL_MIP_Excel", currCounters.dlExcellent);
                if (currCounters.dlGood != 0)jCurr.put("DL_MIP_Good", currCounters.dlGood);
                if (currCounters.dlModerate !=0) jCurr.put("DL_MIP_Mod", currCounters.dlModerate);
                if (currCounters.dlPoor != 0) jCurr.put("DL_MIP_Poor", currCounters.dlPoor);
                if (currCounters.ulExcellent != 0) jCurr.put("UL_MIP_Excel", currCounters.ulExcellent);
                if (currCounters.ulGood != 0) jCurr.put("UL_MIP_Good", currCounters.ulGood);
                if (currCounters.ulModerate != 0) jCurr.put("UL_MIP_Mod", currCounters.ulModerate);
                if (currCounters.ulPoor != 0) jCurr.put("UL_MIP_Poor", currCounters.ulPoor);
                if (currCounters.psConnected != 0) jCurr.put("PS_Connected", currCounters.psConnected);
                if (currCounters.psConnecting != 0) jCurr.put("PS_Connecting", currCounters.psConnecting);
                if (currCounters.psDisconnected != 0) jCurr.put("PS_Disconnected", currCounters.psDisconnected);
                if (currCounters.psSuspended != 0) jCurr.put("PS_Suspended", currCounters.psSuspended);
                if (currCounters.psUnknown != 0) jCurr.put("PS_Unknown", currCounters.psUnknown);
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
     * Thirteen tallies for one subscription; the private constructor means only the module creates
     * them.
     */
    public class Counters implements BlockStatus {
        int dlExcellent, dlGood, dlModerate, dlPoor, ulExcellent, ulGood, ulModerate, ulPoor, psConnected, psConnecting, psDisconnected, psSuspended, psUnknown;

        private Counters() {}

        @Override
        public boolean hasData() {
            // Counters only grow, so a positive sum means at least one of them was incremented.
            return (dlExcellent + dlGood + dlModerate + dlPoor + ulExcellent + ulGood + ulModerate + ulPoor + psConnected + psConnecting + psDisconnected + psSuspended + psUnknown) > 0;
        }
    }

}
