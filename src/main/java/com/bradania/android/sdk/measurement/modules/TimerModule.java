/*
 * Counts how many posted start tasks have run since the last reset, each on its own HandlerThread,
 * and reports that count as TotalCollectingTime. getJsonResult writes the count straight into the
 * given object, optionally with location and start/finish timestamps, and adds it to
 * PMModeHelper's running total. getResult returns the same count as a JSON string or a map. reset
 * zeroes the count and timestamps, and stop quits the worker thread.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.module.PMModeHelper;
import com.bradania.android.sdk.network.LocationUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class TimerModule implements MeasurementModule {
    private HandlerThread workerThread;
    private Location location = null;
    private Context context;
    /**
     * Incremented once per posted task on the worker thread and read on the caller's thread
     * without a lock; its unit is one start call, not a measured duration.
     */
    private int collectedTime;
    /**
     * -1 means unset; the first task after a reset or an emitted result sets the start time.
     */
    private volatile long startTimestamp = -1;
    private volatile long finishTimestamp = -1;

    public TimerModule(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    /**
     * Writes directly into data with no subId_ wrapper. collectedTime is not cleared here, so only
     * reset brings the count back to zero.
     */
    @Override
    public void getJsonResult(JSONObject data, boolean attachLocation, boolean attachTimestamps) {
        EDebug.l("TimerModule::getJsonResult()");
        if (!hasData()) {
            EDebug.l("TimerModule::getJsonResult: INVALID result");
            return;
        }
        finishTimestamp = System.currentTimeMillis();

        try {
            if (attachLocation) {
                data.put("Location", LocationUtils.convertLocationToJson(location));
            }
            if (attachTimestamps) {
                data.put("StartTimestamp", startTimestamp);
                data.put("FinishTimestamp", finishTimestamp);
            }
            // Always true at this point, because hasData requires a positive count.
            if (collectedTime != 0) {
                data.put("TotalCollectingTime", collectedTime);
                PMModeHelper.getInstance().addCollectedTime(context, collectedTime);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public boolean hasData() {
        return collectedTime > 0 && location != null;
    }

    @Override
    public String getName() {
        return "Timer";
    }

    /**
     * Phone states are ignored. Each call posts one increment, and a null location keeps the
     * previous one.
     */
    @Override
    public void start(final Location location, final PhoneState... phoneStates) {
        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("Timer");
            workerThread.start();
        }
        if (location != null) {
            this.location = new Location(location);
        }
        new Handler(workerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // heavy op
                try {
                    if (startTimestamp == -1) {
                        startTimestamp = System.currentTimeMillis();
                    }
                    collectedTime += 1;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        });
    }

    /**
     * Looper.quit discards increments still queued; the count already reached is kept.
     */
    @Override
    public void stop() {
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    @Override
    public void reset() {
        collectedTime = 0;
        startTimestamp = -1;
        finishTimestamp = -1;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Format 0 gives {"TotalCollectingTime":n}, or "{}" when n is 0. Format 1 gives a map holding
     * the count as a string, or an empty map when it is 0. Format 2 always includes the count,
     * even 0. Other formats give null.
     */
    @Override
    public Object getResult(int format) {
        if (format == 0)
            return toJsonString();
        else if (format == 1)
            return buildTotalMap();
        else if (format == 2)
            return toJsonTotal();

        return null;
    }

    private String toJsonTotal() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("TotalCollectingTime", collectedTime);
        } catch (Exception e) {
            jo = null;
        }
        return jo != null ? jo.toString() : null;
    }

    private HashMap<String, Object> buildTotalMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            if (collectedTime != 0) {
                result.put("TotalCollectingTime", String.valueOf(collectedTime));
            }
        } catch (Exception e) {
            EDebug.l(e);
        }

        return result;
    }

    private String toJsonString() {
        JSONObject jo = new JSONObject();
        try {
            if (collectedTime != 0) {
                jo.put("TotalCollectingTime", collectedTime);
            }
        } catch (Exception e) {
            jo = null;
        }
        return jo != null ? jo.toString() : null;
    }

}
