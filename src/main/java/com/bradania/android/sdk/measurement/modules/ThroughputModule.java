/*
 * Collects passive throughput samples on a dedicated HandlerThread and turns them into JSON or map
 * results keyed by subscription. Each start call with non-null phone states posts one task. That
 * task starts the shared NetworkState collector and picks the phone state of the default data
 * subscription. From that state it derives a connection-type key, then folds the current download
 * and upload speeds, the drained detailed samples and the drained passive sample lists into
 * per-type histograms and lists. The result methods read those maps under the instance lock and
 * write keys such as DL_<type>, UL_<type> and DetailedSamples under subId_<n>. reset replaces
 * every map, and stop quits the worker and stops the shared collector.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.job.NetworkState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.models.config.ConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passive measurement module that buckets download and upload speeds by connection type, keyed per
 * subscription in the output. Samples are written on the worker thread and read by the result
 * methods on the caller's thread, both while holding the module's lock.
 */
public class ThroughputModule implements MeasurementModule {
    /**
     * Created by start when absent and recreated once it has terminated, for example after stop,
     * because a finished looper cannot take new posts.
     */
    private HandlerThread workerThread;
    /**
     * Copy of the last non-null location passed to start; hasData returns false while this is
     * null.
     */
    private Location location = null;
    /**
     * Config loaded once on the worker thread and then kept; detailedEnabled is re-read from it on
     * every task.
     */
    private ConfigProvider networkInfo = null;
    private Context context;
    private NetworkState testManager;
    /**
     * Scratch references to whichever per-type histogram is currently being written or read; they
     * are reassigned from the by-state maps each time, never used as stores of their own.
     */
    private HashMap<Integer, Integer> dlCounts;
    private HashMap<Integer, Integer> ulCounts;
    /**
     * Connection-type key to histogram: truncated integer speed mapped to the number of samples
     * that fell in that bucket.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlSamplesByState;
    private HashMap<String, HashMap<Integer, Integer>> ulSamplesByState;
    /**
     * Scratch references for the detailed histograms, used the same way as dlCounts and ulCounts.
     */
    private HashMap<Integer, Integer> dlDetailedCounts;
    private HashMap<Integer, Integer> ulDetailedCounts;
    /**
     * Same histogram shape, built from the samples drained on each task while detailedEnabled is
     * true.
     */
    private HashMap<String, HashMap<Integer, Integer>> dlDetailedByState;
    private HashMap<String, HashMap<Integer, Integer>> ulDetailedByState;
    /**
     * Raw double samples appended per type across tasks; of the result methods, only getJsonResult
     * emits them.
     */
    private HashMap<String, List<Double>> dlArrayByState;
    private HashMap<String, List<Double>> ulArrayByState;
    /**
     * Starts true, so detailed histograms are filled until a config with throughput settings is
     * read and its flag is not 1.
     */
    private boolean detailedEnabled = true;
    /**
     * Subscription chosen by the latest task; it names the single subId_ key that every output
     * method writes all collected maps under.
     */
    private int subId = 0;
    /**
     * -1 means unset. Volatile because the worker task writes the start time while getJsonResult
     * reads and clears both values on the caller's thread.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    /**
     * Keeps the application context, which the worker task passes to NetworkState and
     * ConfigManager, and builds the empty maps through reset.
     */
    public ThroughputModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Merges collected data into data under subId_<subId>, then stops passive collection and
     * clears the timestamps. Histograms become objects that map the speed string to its count:
     * dlSamplesByState {T: {12:3, 15:1}} yields "DL_T": {"12":3, "15":1}. The maps themselves are
     * not cleared here; only reset does that.
     */
    @Override
    public synchronized void getJsonResult(JSONObject data, boolean attachLocation, boolean attachTimestamps) {
        EDebug.l("ThroughputModule::getJsonResult()");
        // With nothing sampled or no location ever given, data is left untouched and passive
        // collection keeps running.
        if (!hasData()) {
            EDebug.l("ThroughputModule::getJsonResult: INVALID result");
            return;
        }
        // The finish time is when the result is taken, not when the last sample arrived.
        finishTimestamp = System.currentTimeMillis();

        try {
            // An existing subId_ object is reused, so keys already placed in it are kept and only
            // matching keys are overwritten.
            if (!data.has("subId_" + subId)) {
                data.put("subId_" + subId, new JSONObject());
            }
            JSONObject jTestDataBySubId = (JSONObject) data.get("subId_" + subId);
            if (attachTimestamps) {
                jTestDataBySubId.put("StartTimestamp", startTimestamp);
                jTestDataBySubId.put("FinishTimestamp", finishTimestamp);
            }
            if (attachLocation) {
                // Location is non-null here because hasData checked it.
                jTestDataBySubId.put("Location", LocationUtils.convertLocationToJson(location));
            }

            JSONObject jSet;
            // DL
            for (String type : dlSamplesByState.keySet()) {
                // This reassigns the shared scratch field. The worker thread writes the same
                // field only while holding the same lock.
                dlCounts = dlSamplesByState.get(type);
                if (!dlCounts.isEmpty()) {
                    jSet = new JSONObject();
                    for (Integer Mbps : dlCounts.keySet()) {
                        jSet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                    }
                    if (jSet.length() > 0) {
                        jTestDataBySubId.put("DL_" + type, jSet);
                    }
                }
            }
            // UL
            for (String type : ulSamplesByState.keySet()) {
                ulCounts = ulSamplesByState.get(type);
                if (!ulCounts.isEmpty()) {
                    jSet = new JSONObject();
                    for (Integer Mbps : ulCounts.keySet()) {
                        jSet.put(String.valueOf(Mbps), ulCounts.get(Mbps));
                    }
                    if (jSet.length() > 0) {
                        jTestDataBySubId.put("UL_" + type, jSet);
                    }
                }
            }

            // detailed
            jSet = new JSONObject();
            for (String type : dlDetailedByState.keySet()) {
                dlDetailedCounts = dlDetailedByState.get(type);
                if (!dlDetailedCounts.isEmpty()) {
                    JSONObject jSetDet = new JSONObject();
                    for (Integer Mbps : dlDetailedCounts.keySet()) {
                        jSetDet.put(String.valueOf(Mbps), dlDetailedCounts.get(Mbps));
                    }
                    if (jSetDet.length() > 0) {
                        jSet.put("DL_" + type, jSetDet);
                    }
                }
            }
            for (String type : ulDetailedByState.keySet()) {
                ulDetailedCounts = ulDetailedByState.get(type);
                if (!ulDetailedCounts.isEmpty()) {
                    JSONObject jSetDet = new JSONObject();
                    for (Integer Mbps : ulDetailedCounts.keySet()) {
                        jSetDet.put(String.valueOf(Mbps), ulDetailedCounts.get(Mbps));
                    }
                    if (jSetDet.length() > 0) {
                        jSet.put("UL_" + type, jSetDet);
                    }
                }
            }
            if (jSet.length() > 0) {
                jTestDataBySubId.put("DetailedSamples", jSet);
            }

            // detailed from array

            jSet = new JSONObject();
            for (String type : dlArrayByState.keySet()) {
                JSONArray jArr = new JSONArray(dlArrayByState.get(type));
                if (jArr.length() > 0) {
                    jSet.put("DL_" + type, jArr);
                }
            }

            for (String type : ulArrayByState.keySet()) {
                JSONArray jArr = new JSONArray(ulArrayByState.get(type));
                if (jArr.length() > 0) {
                    jSet.put("UL_" + type, jArr);
                }
            }
            if (jSet.length() > 0) {
                jTestDataBySubId.put("DetailedSamplesArrays", jSet);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        // Passive collection on the shared NetworkState stops after every emitted result, even
        // after a JSON failure; the next start task restarts it.
        NetworkState.getInstance().stopPassiveCollecting();
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    /**
     * Every task that reaches the sampling block adds a passive-list key even when the drained
     * lists are empty. After one such task, this is therefore true whenever a location is known,
     * even if no sample was recorded.
     */
    @Override
    public boolean hasData() {
        return (!dlSamplesByState.isEmpty() || !ulSamplesByState.isEmpty() || !dlDetailedByState.isEmpty() || !ulDetailedByState.isEmpty() || !dlArrayByState.isEmpty() || !ulArrayByState.isEmpty()) && location != null;
    }

    ;

    @Override
    public String getName() {
        return "Throughput";
    }

    ;

    /**
     * Copies the location on the caller's thread and posts the sampling work to the worker looper,
     * so the call returns at once and tasks run one after another in post order. A null varargs
     * array stops here; an empty one makes the task fail at phoneStates[0], which the catch logs.
     */
    @Override
    public void start(final Location location, final PhoneState... phoneStates) {
        if (phoneStates == null) {
            EDebug.l("@ ThroughputModule::start(): pState == null");
            return;
        }

        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("Throughput");
            workerThread.start();
        }
        // A null location keeps the previous one, so hasData can stay true across calls that omit
        // it.
        if (location != null) {
            this.location = new Location(location);
        }
        new Handler(workerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // heavy op
                try {
                    // Only the first task after a reset or an emitted result sets the start time.
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }
                    // The shared collector is started and both collecting modes are switched on in
                    // every task, before any value is read.
                    testManager = NetworkState.getInstance();
                    testManager.start(context, ThroughputModule.this.location);
                    testManager.startCollecting();
                    testManager.startPassiveCollecting();

                    // While a Wi-Fi speed test runs, the task starts the collector but records and
                    // drains nothing.
                    if (PassiveMeasurementsService.wifiSpeedTestRunning) {
                        EDebug.l("! ThroughputModule::IS_ACTIVE_WIFI_SPEED_TEST == true. SKIP DATA ");
                        return;
                    }
                    // prefer the state of the default data subscription
                    PhoneState pState = phoneStates[0];
                    // Falls back to the first phone state when there is no default data
                    // subscription or none matches it. For example, states for subscriptions 1 and
                    // 2 with default 2 select the second.
                    Integer subId = SubscriptionHelper.getInstance().getDefaultDataSubscriptionId();
                    if (subId != null) {
                        for (PhoneState p : phoneStates) {
                            if (p.subscriptionId == subId) {
                                pState = p;
                                break;
                            }
                        }
                    }
                    // A null first entry with no matching subscription ends the task without
                    // recording anything.
                    if (pState == null) {
                        EDebug.l("! ThroughputModule::pState == NULL");
                        return;
                    }

                    // Set outside the lock; all collected maps are emitted under the subscription
                    // of the latest task, whatever subscriptions earlier samples came from.
                    ThroughputModule.this.subId = pState.subscriptionId;
                    String type = pState.activeConnection;
                    // Samples taken while no active test runs go to a separate key, so type T
                    // becomes T_NOACTIVE and the two cases never share a histogram.
                    if (!PassiveMeasurementsService.activeTestRunning) {
                        type += "_NOACTIVE";
                    }

                    try {
                        // The config is requested only until one loads; a failure here is logged
                        // and sampling continues with the previous flag value.
                        if (networkInfo == null) {
                            networkInfo = ConfigManager.getInstance(context).getConfig();
                        }
                        if (networkInfo != null && networkInfo.getSettings() != null && networkInfo.getSettings().getThroughputSettings() != null) {
                            // Any flag value other than 1 turns detailed histograms off.
                            detailedEnabled = networkInfo.getSettings().getThroughputSettings().getDetailedSamplesFlag(context) == 1;
                        }
                    } catch (Exception e) {
                        EDebug.l(e);
                    }

                    // All map updates happen under the instance lock, the same lock held by reset
                    // and the synchronized result methods, so none of them sees a half-updated
                    // histogram.
                    synchronized (ThroughputModule.this) {
                    double ddDL = testManager.getDownloadSpeed();
                    // Speeds are truncated toward zero, so 12.9 lands in bucket 12. A reading of
                    // -1 is skipped, but a value such as -0.5 truncates to 0 and is counted.
                    int DL = (int) ddDL;
                    if (DL >= 0) {
                        if (dlSamplesByState.containsKey(type)) {
                            dlCounts = dlSamplesByState.get(type);
                        } else {
                            dlCounts = new HashMap<Integer, Integer>();
                            dlSamplesByState.put(type, dlCounts);
                        }

                        // A new bucket starts at 1; otherwise the stored count goes up by one, so
                        // readings of 12.3 and 12.8 give {12: 2}.
                        int cnt = 1;
                        if (!dlCounts.containsKey(DL)) {
                            dlCounts.put(DL, cnt);
                        } else {
                            dlCounts.put(DL, (dlCounts.get(DL) + 1));
                        }
                    }

                    double ddUL = testManager.getUploadSpeed();
                    int UL = (int) ddUL;
                    if (UL >= 0) {
                        if (ulSamplesByState.containsKey(type)) {
                            ulCounts = ulSamplesByState.get(type);
                        } else {
                            ulCounts = new HashMap<Integer, Integer>();
                            ulSamplesByState.put(type, ulCounts);
                        }

                        int cnt = 1;
                        if (!ulCounts.containsKey(UL)) {
                            ulCounts.put(UL, cnt);
                        } else {
                            ulCounts.put(UL, (ulCounts.get(UL) + 1));
                        }
                    }
                    // When detailed histograms are off, the else branch still drains both detailed
                    // lists and drops them.
                    if (detailedEnabled) {
                        List<Double> DLarr = testManager.drainDownloadSamples();
                        for (Double dd : DLarr) {
                            int spd = dd.intValue();
                            // The per-type lookup sits inside the loop, so a histogram key is
                            // created only when at least one detailed sample was drained.
                            if (dlDetailedByState.containsKey(type)) {
                                dlDetailedCounts = dlDetailedByState.get(type);
                            } else {
                                dlDetailedCounts = new HashMap<Integer, Integer>();
                                dlDetailedByState.put(type, dlDetailedCounts);
                            }

                            int cnt = 1;
                            if (!dlDetailedCounts.containsKey(spd)) {
                                dlDetailedCounts.put(spd, cnt);
                            } else {
                                dlDetailedCounts.put(spd, (dlDetailedCounts.get(spd) + 1));
                            }
                        }
                        List<Double> ULarr = testManager.drainUploadSamples();
                        for (Double dd : ULarr) {
                            int spd = dd.intValue();
                            if (ulDetailedByState.containsKey(type)) {
                                ulDetailedCounts = ulDetailedByState.get(type);
                            } else {
                                ulDetailedCounts = new HashMap<Integer, Integer>();
                                ulDetailedByState.put(type, ulDetailedCounts);
                            }

                            int cnt = 1;
                            if (!ulDetailedCounts.containsKey(spd)) {
                                ulDetailedCounts.put(spd, cnt);
                            } else {
                                ulDetailedCounts.put(spd, (ulDetailedCounts.get(spd) + 1));
                            }
                        }
                    } else {
                        testManager.drainDownloadSamples();
                        testManager.drainUploadSamples();
                    }

                    // Passive samples stay raw and accumulate across tasks; unlike the histograms,
                    // a key is created for the type on every task even when both lists are empty.
                    List<Double> dlArr = testManager.drainPassiveDownloadSamples();
                    List<Double> ulArr = testManager.drainPassiveUploadSamples();
                    if (!dlArrayByState.containsKey(type) || dlArrayByState.get(type) == null) {
                        dlArrayByState.put(type, new ArrayList<Double>());
                    }
                    dlArrayByState.get(type).addAll(dlArr);
                    if (!ulArrayByState.containsKey(type) || ulArrayByState.get(type) == null) {
                        ulArrayByState.put(type, new ArrayList<Double>());
                    }
                    ulArrayByState.get(type).addAll(ulArr);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
    }

    ;

    /**
     * Looper.quit discards tasks still queued on the worker, and the shared collector is then
     * stopped entirely; collected maps remain until reset.
     */
    @Override
    public void stop() {
        if (workerThread != null) {
            workerThread.quit();
        }
        NetworkState.getInstance().stopPassiveCollecting();
        NetworkState.getInstance().stop();
    }

    ;

    /**
     * Replaces every map rather than clearing it, and sets subId to 0 and both timestamps to -1.
     * Location, the cached config and detailedEnabled are kept.
     */
    @Override
    public synchronized void reset() {
        dlCounts = new HashMap<Integer, Integer>();
        ulCounts = new HashMap<Integer, Integer>();
        dlSamplesByState = new HashMap<String, HashMap<Integer, Integer>>();
        ulSamplesByState = new HashMap<String, HashMap<Integer, Integer>>();
        dlDetailedCounts = new HashMap<Integer, Integer>();
        ulDetailedCounts = new HashMap<Integer, Integer>();
        dlDetailedByState = new HashMap<String, HashMap<Integer, Integer>>();
        ulDetailedByState = new HashMap<String, HashMap<Integer, Integer>>();
        subId = 0;
        dlArrayByState = new HashMap<String, List<Double>>();
        ulArrayByState = new HashMap<String, List<Double>>();
        startTimestamp = -1;
        finishTimestamp = -1;

    }

    ;

    @Override
    public Location getLocation() {
        return location;
    }

    ;

    /**
     * Format 0 gives the histogram JSON string, 1 a map from subId_<n> to a map of JSONObjects,
     * and 2 the string from toJsonDebug; any other value gives null. None of these includes the
     * raw passive arrays or timestamps, and none stops collection.
     */
    @Override
    public Object getResult(int format) {
        if (format == 0)
            return toJsonString();
        else if (format == 1)
            return buildSubIdMap();
        else if (format == 2)
            return toJsonDebug();

        return null;
    }

    /**
     * Builds the DL_/UL_/DetailedSamples layout of toJsonString, without the subId_ wrapper, from
     * two fixed local histograms instead of collected data. Both type keys share one map, so every
     * entry holds {"111":222, "113":333}; null is returned if JSON building throws.
     */
    private String toJsonDebug() {
        JSONObject jo = new JSONObject();
        HashMap<Integer, Integer> elements = new HashMap<Integer, Integer>();
        elements.put(111, 222);
        elements.put(113, 333);

        HashMap<String, HashMap<Integer, Integer>> dls = new HashMap<String, HashMap<Integer, Integer>>();
        dls.put("srt here", elements);
        dls.put("srt here2", elements);


        try {
            HashMap<Integer, Integer> dlCounts;
            JSONObject jSet;
            // DL
            for (String type : dls.keySet()) {
                dlCounts = dls.get(type);
                jSet = new JSONObject();
                for (Integer Mbps : dlCounts.keySet()) {
                    jSet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                }

                jo.put("DL_" + type, new JSONObject(jSet.toString()));
            }

            // UL
            for (String type : dls.keySet()) {
                dlCounts = dls.get(type);
                jSet = new JSONObject();
                for (Integer Mbps : dlCounts.keySet()) {
                    jSet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                }

                jo.put("UL_" + type, new JSONObject(jSet.toString()));
            }
            // detailed
            jSet = new JSONObject();
            for (String type : dls.keySet()) {
                dlCounts = dls.get(type);
                JSONObject jSetDet = new JSONObject();
                for (Integer Mbps : dlCounts.keySet()) {
                    jSetDet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                }
                jSet.put("DL_" + type, new JSONObject(jSetDet.toString()));
            }
            for (String type : dls.keySet()) {
                dlCounts = dls.get(type);
                JSONObject jSetDet = new JSONObject();
                for (Integer Mbps : dlCounts.keySet()) {
                    jSetDet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                }
                jSet.put("UL_" + type, new JSONObject(jSetDet.toString()));
            }
            if (jSet.length() > 0) {
                jo.put("DetailedSamples", jSet);
            }
        } catch (Exception e) {
            EDebug.l(e);
            jo = null;
        }

        return jo != null ? jo.toString() : null;
    }

    /**
     * Maps subId_<subId> to a map whose DL_, UL_ and DetailedSamples values are JSONObjects, not
     * plain maps. The subId entry is added even when every histogram is empty. If JSON building
     * throws, the returned map is empty, because that entry is put last.
     */
    private synchronized HashMap<String, Object> buildSubIdMap() {
        HashMap<String, Object> subIdMap = new HashMap<String, Object>();
        HashMap<String, Object> testData = new HashMap<String, Object>();
        JSONObject jSet = new JSONObject();
        JSONObject jSetDet = new JSONObject();

        try {
            // DL
            for (String type : dlSamplesByState.keySet()) {
                dlCounts = dlSamplesByState.get(type);
                if (!dlCounts.isEmpty()) {
                    jSet = new JSONObject();
                    for (Integer Mbps : dlCounts.keySet()) {
                        jSet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                    }
                    testData.put("DL_" + type, jSet);
                }
            }
            // UL
            for (String type : ulSamplesByState.keySet()) {
                ulCounts = ulSamplesByState.get(type);
                if (!ulCounts.isEmpty()) {
                    jSet = new JSONObject();
                    for (Integer Mbps : ulCounts.keySet()) {
                        jSet.put(String.valueOf(Mbps), ulCounts.get(Mbps));
                    }
                    testData.put("UL_" + type, jSet);
                }
            }
            // detailed
            jSet = new JSONObject();
            for (String type : dlDetailedByState.keySet()) {
                dlDetailedCounts = dlDetailedByState.get(type);
                if (!dlDetailedCounts.isEmpty()) {
                    jSetDet = new JSONObject();
                    for (Integer Mbps : dlDetailedCounts.keySet()) {
                        jSetDet.put(String.valueOf(Mbps), dlDetailedCounts.get(Mbps));
                    }
                    jSet.put("DL_" + type, jSetDet);
                }
            }

            for (String type : ulDetailedByState.keySet()) {
                ulDetailedCounts = ulDetailedByState.get(type);
                if (!ulDetailedCounts.isEmpty()) {
                    jSetDet = new JSONObject();
                    for (Integer Mbps : ulDetailedCounts.keySet()) {
                        jSetDet.put(String.valueOf(Mbps), ulDetailedCounts.get(Mbps));
                    }
                    jSet.put("UL_" + type, jSetDet);
                }
            }

            if (jSet.length() > 0) {
                testData.put("DetailedSamples", jSet);
            }
            subIdMap.put("subId_" + subId, testData);
        } catch (Exception e) {
            EDebug.l(e);
        }

        return subIdMap;
    }

    /**
     * Same layout as buildSubIdMap, serialized as one string such as
     * {"subId_1":{"DL_T":{"12":2}}}. Any exception yields null rather than partial output and,
     * unlike the other builders, is not logged.
     */
    private synchronized String toJsonString() {
        JSONObject jo = new JSONObject();
        JSONObject jTestDataBySubId = new JSONObject();
        JSONObject jSet = new JSONObject();
        JSONObject jSetDet = new JSONObject();

        try {
            // DL
            for (String type : dlSamplesByState.keySet()) {
                dlCounts = dlSamplesByState.get(type);
                if (!dlCounts.isEmpty()) {
                    jSet = new JSONObject();
                    for (Integer Mbps : dlCounts.keySet()) {
                        jSet.put(String.valueOf(Mbps), dlCounts.get(Mbps));
                    }
                    jTestDataBySubId.put("DL_" + type, new JSONObject(jSet.toString()));
                }
            }
            // UL
            for (String type : ulSamplesByState.keySet()) {
                ulCounts = ulSamplesByState.get(type);
                if (!ulCounts.isEmpty()) {
                    jSet = new JSONObject();
                    for (Integer Mbps : ulCounts.keySet()) {
                        jSet.put(String.valueOf(Mbps), ulCounts.get(Mbps));
                    }
                    jTestDataBySubId.put("UL_" + type, new JSONObject(jSet.toString()));
                }
            }
            // detailed
            jSet = new JSONObject();
            for (String type : dlDetailedByState.keySet()) {
                dlDetailedCounts = dlDetailedByState.get(type);
                if (!dlDetailedCounts.isEmpty()) {
                    jSetDet = new JSONObject();
                    for (Integer Mbps : dlDetailedCounts.keySet()) {
                        jSetDet.put(String.valueOf(Mbps), dlDetailedCounts.get(Mbps));
                    }
                    jSet.put("DL_" + type, new JSONObject(jSetDet.toString()));
                }
            }

            for (String type : ulDetailedByState.keySet()) {
                ulDetailedCounts = ulDetailedByState.get(type);
                if (!ulDetailedCounts.isEmpty()) {
                    jSetDet = new JSONObject();
                    for (Integer Mbps : ulDetailedCounts.keySet()) {
                        jSetDet.put(String.valueOf(Mbps), ulDetailedCounts.get(Mbps));
                    }
                    jSet.put("UL_" + type, new JSONObject(jSetDet.toString()));
                }
            }
            if (jSet.length() > 0) {
                jTestDataBySubId.put("DetailedSamples", jSet);
            }

            jo.put("subId_" + subId, jTestDataBySubId);
        } catch (Exception e) {
            jo = null;
        }

        return jo != null ? jo.toString() : null;
    }

}
