/*
 * Holds the event kinds for stored logs and cannot be instantiated.
 */
package com.bradania.android.sdk.data;

/** Events of the stored logs: sent, stored for backup, cleared unsent. */
public final class LogCEvent {
    private LogCEvent() {
    }

    public enum LogCEventType {
        SENT_LOG_S, DB_LOG_S, DB_CLEAR_LOG_C, DB_CLEAR_LOG_S, DB_CLEAR_LOG_PM
    }
}
