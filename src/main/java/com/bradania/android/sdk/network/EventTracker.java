/*
 * Turns SDK events into JSON rows of type "logSdkDebug" in the app database. The public track
 * overloads reduce an EventType or LogCEvent type to its enum name and hand it to one private
 * method. That method builds {"Event", "Timestamp", optional "Details"} and inserts it through the
 * activeTimeDao. isDebugSample later recognises such payloads by their "Event" key.
 */
package com.bradania.android.sdk.network;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.data.LogCEvent;

import org.json.JSONObject;

/**
 * Records the SDK's own events (worker starts, log results) as "logSdkDebug" rows, which the
 * backup worker later drops.
 */
public final class EventTracker {

    public enum EventType {
        INIT_SDK, ALARM_RECEIVER_START, BACKUP_WORKER_START, CONFIG_WORKER_START, PASSIVE_WORKER_START,
        PASSIVE_SERVICE_START, PASSIVE_SERVICE_ON_DESTROY, PASSIVE_SERVICE_FORCE_REQUEST_LOCATION,
        PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME, PM_MODE_PROGRESS, GEOFENCE_ON_RECEIVE_EVENT,
        GEOFENCE_REQUEST_START_CONFIG_WORKER, REPORT_CONN_ISSUE_START, LOG_S_SENT_RESULT, LOG_S_BACKUP_RESULT,
        LOG_W_SENT_RESULT, LOG_W_BACKUP_RESULT
    }

    /**
     * Created eagerly; the class has no other fields, so every caller shares this one stateless
     * instance.
     */
    private static final EventTracker INSTANCE = new EventTracker();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(Context context, EventType type) {
        track(context, type.name(), null);
    }

    public void track(Context context, EventType type, String details) {
        track(context, type.name(), details);
    }

    public void track(Context context, LogCEvent.LogCEventType type) {
        track(context, type.name(), null);
    }

    private void track(Context context, String name, String details) {
        // The database is reached through the context, so an event without one is dropped
        // silently.
        if (context == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("Event", name);
            // The event time and the row timestamp come from two separate clock reads and may
            // differ slightly.
            event.put("Timestamp", System.currentTimeMillis());
            if (details != null) {
                event.put("Details", details);
            }
            LogEntry entry = new LogEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.type = "logSdkDebug";
            entry.data = event.toString();
            AppDatabase.getInstance(context).activeTimeDao().insert(entry);
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /** A "logSdkDebug" payload that the backup worker may drop: every event row is one. */
    public static boolean isDebugSample(String payload) {
        try {
            // Only a parsable JSON object with an "Event" key counts. Null, invalid text or
            // {"Timestamp":1} give false; {"Event":"INIT_SDK"} gives true.
            return payload != null && new JSONObject(payload).has("Event");
        } catch (Exception e) {
            return false;
        }
    }
}
