/*
 * Accumulates elapsed time per string key across app restarts. startLap records an in-memory start
 * time, and saveLap adds the time since that start to the key's stored total and starts a new lap.
 * getLapTime reports the stored total plus the running lap without saving, and clearLap returns
 * that figure, deletes the stored total and restarts the lap. Totals live in one JSON object
 * mapping each key to milliseconds, written as a single database row, while lap start times are
 * kept only in memory.
 */
package com.bradania.android.sdk.job;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.ActiveTimeDao;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * TimerHelper is responsible for managing the states of timers per key
 * It will count the time increments of start-stop timers per key
 * in the loop counter until the timer stops
 * <p>
 * Timers are persisted as JSON in the Room database,
 * so on restart, the last known state is loaded.
 */
public class TimerHelper {

    private static TimerHelper instance;
    private final long expiryMillis = 30L * 24 * 60 * 60 * 1000L; // 30 days
    /**
     * Start times are not persisted, so after a restart saveLap skips a key until startLap is
     * called again, and getLapTime counts no running time for it.
     */
    private HashMap<String, Long> lapStarts = new HashMap<>();

    private TimerHelper() {
    }

    public static TimerHelper getInstance() {

        if (instance == null) {
            synchronized (TimerHelper.class) {
                if (instance == null) {
                    instance = new TimerHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Overwrites any earlier start for the key, so time since an earlier unsaved start is lost.
     */
    public void startLap(String key) {
        lapStarts.put(key, System.currentTimeMillis());
    }

    public synchronized void saveLap(Context context, String key) {
        try {
            long now = System.currentTimeMillis();

            if (context == null || key == null) {
                EDebug.l("@ TimerHelper::saveLap: context == null || name == null");
                return;
            }

            if (!lapStarts.containsKey(key) || lapStarts.get(key) == null) {
                EDebug.l("@ TimerHelper::saveLap: map != key name");
                return;
            }

            long lapStart = lapStarts.get(key);

            JSONObject jo = loadState(context);

            long lapTime = 0;

            if (jo.has(key)) {
                try {
                    lapTime = jo.getLong(key);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Example: a stored total of 5000 ms and a lap started 2000 ms ago give 7000 ms
            // written back.
            lapTime += now - lapStart;

            try {
                jo.put(key, lapTime);
            } catch (Exception e) {
                EDebug.l(e);
            }

            saveState(context, jo.toString());

            // Restarting the lap stops the next save from adding the same interval a second time.
            startLap(key);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public synchronized Long getLapTime(Context context, String key) {
        try {
            long now = System.currentTimeMillis();
            JSONObject jo = loadState(context);

            long lapTime = 0;

            if (jo.has(key)) {
                try {
                    lapTime = jo.getLong(key);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Without a recorded start the running part is now - now = 0, so only the stored total
            // is returned; null comes back only when an exception escapes.
            long lapStart = (lapStarts.containsKey(key) && lapStarts.get(key) != null) ? lapStarts.get(key) : now;

            lapTime += now - lapStart;

            return lapTime;
        } catch (Exception e) {
            EDebug.l(e);
        }

        return null;
    }

    /**
     * The returned figure includes the running lap; afterwards both the stored total and the
     * running lap start again from zero.
     */
    public synchronized Long clearLap(Context context, String key) {
        Long lapTime = getLapTime(context, key);
        JSONObject jo = loadState(context);
        jo.remove(key);
        saveState(context, jo.toString());

        startLap(key); // Start a new lap for this key

        return lapTime;
    }

    /**
     * Persisting the current state of the counters for further usage
     */
    private synchronized void saveState(Context context, String value) {
        LogEntry log = new LogEntry();
        log.type = "counter_pm_total_active_time";
        log.timestamp = System.currentTimeMillis();
        log.data = value;
        AppDatabase db = AppDatabase.getInstance(context);
        ActiveTimeDao logEntryDao = db.activeTimeDao();
        // Deleting before inserting keeps a single row of this type, which loadState reads as the
        // first list entry.
        logEntryDao.deleteByType("counter_pm_total_active_time");
        logEntryDao.insert(new LogEntry[]{log});
    }

    /**
     * Retrieves the latest state of the counters for further usage
     */
    private synchronized JSONObject loadState(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        ActiveTimeDao logEntryDao = db.activeTimeDao();
        List<LogEntry> list = logEntryDao.getByType("counter_pm_total_active_time");

        JSONObject result = new JSONObject();
        // No row and unparsable data both give an empty object, so every key then reads as 0.
        if (list != null && !list.isEmpty()) {
            String value = list.get(0).data;
            try {
                result = new JSONObject(value);
            } catch (Exception e) {
                // keep the empty state
            }
        }
        return result;
    }
}
