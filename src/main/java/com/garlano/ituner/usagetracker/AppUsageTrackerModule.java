/*
 * Contract for usage values kept across app sessions: first-click and first-session data, session
 * count and timestamps, play-time totals, the zapping counter, rater state and the last station
 * heard. Getters read stored values and the paired setters or event methods update them.
 */
package com.garlano.ituner.usagetracker;

import com.garlano.mytuner.dataprovider.db.objects.Playable;

/**
 * Usage counters kept across sessions: first session data, play time, zapping and rater state.
 */
public interface AppUsageTrackerModule {
    boolean hasExecutedFirstClick();
    void disableFirstClick();
    boolean hasSetFirstSessionProperties();
    long getFirstSessionTimestamp();
    String getFirstSessionVersionName();
    void setFirstSessionProperties(long timestamp, String versionName);
    int getSessionsCount();
    long getSessionStartedTimestamp();
    long getLastExitedAppTimestamp();
    /**
     * Takes its timestamp in seconds, as the parameter name states, and so does sessionStopped
     * below.
     */
    void sessionStarted(long secondsTimestamp);
    void sessionStopped(long secondsTimestamp);
    long getTotalPlayTime();
    long getSessionPlayTime();
    /**
     * Sets the total and session play time together, both in seconds.
     */
    void setPlayTimes(long totalSeconds, long sessionSeconds);
    long getSmartphoneZappingCounter();
    void incrementSmartphoneZappingCounter();
    boolean hasRaterReceivedStreamError();
    void raterReceivedStreamError();
    int getRaterSuccessfulPlayCount();
    void incrementRaterSuccessfulPlayCount();
    int getRaterLastDisplayedSession();
    /**
     * Takes the current session count when the rater is shown.
     */
    void raterDisplayed(int currentSessionCount);
    boolean wasRaterUsedBefore();
    void raterUsed();
    void setLastHeardStation(Playable playable);
}
