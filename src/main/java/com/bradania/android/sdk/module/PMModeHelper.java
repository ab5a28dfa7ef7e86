/*
 * Tracks how many seconds of collection happened in the current 24-hour period and turns that into
 * a PMMode with two flags. The counter and the period start live as JSON in one database row of
 * type "pm_total_active_time". Both refresh() and addCollectedTime() load that row, and the latter
 * adds seconds and saves it. Both then rebuild the mode by comparing the counter with the expected
 * and maximum budgets, scaled to the elapsed share of the day. The budgets are static, default to
 * 3600 and 43200 seconds, and are overwritten by refresh() when the config supplies them.
 */
package com.bradania.android.sdk.module;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.ActiveTimeDao;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.network.ConfigLoader;
import com.bradania.android.sdk.network.EventTracker;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.List;

import org.json.JSONObject;

public class PMModeHelper {

    /**
     * Replaced by a new object on every recompute rather than changed in place. Callers holding an
     * older instance keep the old flags.
     */
    private volatile PMMode state = new PMMode();

    private static PMModeHelper pmMode;
    private static long expectedCollectionTimeSec = 3600L;
    private static long maxCollectionTimeSec = 43200L;


    public static PMModeHelper getInstance() {
        if (pmMode == null) {
            synchronized (PMModeHelper.class) {
                if (pmMode == null)
                    pmMode = new PMModeHelper();
            }
        }
        return pmMode;
    }

    private ActiveTimeDao dao = null;

    private PMModeHelper() {
    }

    /**
     * Applies any configured budgets first, so the mode computed next uses them. Missing settings
     * keep the previous values.
     */
    public synchronized PMMode refresh(Context context) {
        ConfigProvider configProvider = ConfigLoader.loadConfig(context, null);
        if (configProvider != null && configProvider.getSettings() != null) {
            if (configProvider.getSettings().getPmModeSettings() != null){
                if (configProvider.getSettings().getPmModeSettings().getExpectedCollectionTimeSec(context) != null) {
                    expectedCollectionTimeSec = configProvider.getSettings().getPmModeSettings().getExpectedCollectionTimeSec(context);
                }
                if (configProvider.getSettings().getPmModeSettings().getMaxCollectionTimeSec(context) != null) {
                    maxCollectionTimeSec = configProvider.getSettings().getPmModeSettings().getMaxCollectionTimeSec(context);
                }
            }
        }
        JSONObject json = loadState(context);
        setNewMode(context, json);
        return state;
    }

    /**
     * Loads, adds, saves and recomputes in that order. If the stored counter cannot be read it
     * restarts from 0 plus the given seconds.
     */
    public void addCollectedTime(Context context, int seconds) {
        JSONObject json = loadState(context);
        long counter = 0;
        try {
            counter = json.getLong("counter");
        } catch (Exception e) {
            EDebug.l(e);
        }
        counter += seconds;
        try {
            json.put("counter", counter);
        } catch (Exception e) {
            EDebug.l(e);
        }
        saveState(context, json);
        setNewMode(context, json);
    }

    /**
     * Unreadable stored JSON is logged and replaced by defaults: init_time set to now and counter
     * set to 0. These defaults are not saved here unless the period rolls over.
     */
    private synchronized JSONObject loadState(Context context) {
        if (dao == null)
            dao = AppDatabase.getInstance(context).activeTimeDao();
        List<LogEntry> list = dao.getByType("pm_total_active_time");
        JSONObject res = new JSONObject();
        if (list != null && !list.isEmpty()) {
            try {
                res = new JSONObject(list.get(0).data);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        if (!res.has("init_time")) {
            try {
                res.put("init_time", System.currentTimeMillis());
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        if (!res.has("counter")) {
            try {
                res.put("counter", 0);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        long initTimestamp = System.currentTimeMillis(); // default is now
        try {
            initTimestamp = res.getLong("init_time");
        } catch (Exception e) {
            EDebug.l(e);
        }
        // start a new 24h period once the current one has expired
        if (initTimestamp + (24 * 60 * 60 * 1000) < System.currentTimeMillis() ){
            // For example, an init_time 25 hours old opens a new period: counter 0, init_time now,
            // saved at once.
            try {
                res.put("init_time", System.currentTimeMillis());
                res.put("counter", 0);
                saveState(context, res);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
        return res;
    }

    private synchronized void saveState(Context context, JSONObject json) {
        if (dao == null)
            dao = AppDatabase.getInstance(context).activeTimeDao();
        LogEntry tempRow = new LogEntry();
        tempRow.data = json.toString();
        tempRow.type = "pm_total_active_time";
        tempRow.timestamp = System.currentTimeMillis();
        // Deleting before inserting replaces any existing row of this type, so loadState reads a
        // single current record.
        dao.deleteByType("pm_total_active_time");
        dao.insert(tempRow);
    }

    /**
     * For example, with budgets 3600 and 43200 s and 6 h elapsed, percentDay is about 0.25, so
     * expected is about 900 s and max about 10800 s. A counter of 600 s enables collection but not
     * sending. A counter of 11000 s disables collection unless charging, and enables sending.
     */
    private void setNewMode(Context context, JSONObject json) {
        state = new PMMode();

        long collectedTimeSec = 0; // sec
        try {
            collectedTimeSec = json.getLong("counter");
        } catch (Exception e) {
            EDebug.l(e);
        }

        long initTimestamp = System.currentTimeMillis(); // default is now
        try {
            initTimestamp = json.getLong("init_time");
        } catch (Exception e) {
            EDebug.l(e);
        }
        // The extra millisecond keeps percentDay above zero at the very start of a period. With a
        // counter of 0, collection is then enabled and sending is not.
        double percentDay = 1.0 * (System.currentTimeMillis() + 1 - initTimestamp) / (24 * 3600 * 1000);
        double expectedCollectionTimeNow = expectedCollectionTimeSec * percentDay;
        double maxCollectionTimeNow = maxCollectionTimeSec * percentDay;

        String statusString = "setNewMode(): " +
                "percentDay = " + percentDay + " | " +
                "expectedCollectionTimeNow = " + expectedCollectionTimeNow + " | " +
                "collectedTimeSec = " + collectedTimeSec + " | " +
                "maxCollectionTimeNow = " + maxCollectionTimeNow + " | " +
                "initTimestamp: " + initTimestamp + " | " +
                "EXPECTED_COLLECTION_TIME_SEC: " + expectedCollectionTimeSec + " | " +
                "MAX_COLLECTION_TIME_SEC: " + maxCollectionTimeSec;
        EDebug.l("PMModeHelper::" + statusString);
        EventTracker.getInstance().track(context, EventTracker.EventType.PM_MODE_PROGRESS, statusString);

        // collection stays enabled while charging or while behind the expected time for this part of the day
        Boolean charging = NetworkUtils.isCharging(context);
        if ((charging != null && charging == true) || collectedTimeSec < expectedCollectionTimeNow) {
            state.enableDataCollection = true;
        } else {
            state.enableDataCollection = false;
        }

        // Charging does not affect this flag.
        if (collectedTimeSec >= maxCollectionTimeNow) {
            state.enableSendingMessages = true;
        } else {
            state.enableSendingMessages = false;
        }
    }
}
