/*
 * Stores app-usage and rating-prompt state as individual preference entries, each keyed by a
 * string resource and read or written through PreferencesHelpers with the Application as context.
 * Getters fall back to false, 0 or an empty string when a key was never written. sessionStarted
 * and setPlayTimes write several keys in one batch, and sessionStarted also resets the per-session
 * values. Counters are incremented by reading the stored value and then writing value plus one,
 * with no locking, so concurrent increments can overwrite each other.
 */
package com.garlano.ituner.usagetracker

import android.app.Application
import androidx.annotation.StringRes
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers

class AppUsageTrackerModuleImpl(private val application: Application) : AppUsageTrackerModule {
    
    /**
     * Returns false until disableFirstClick has run once; executeFirstClickOnce relies on this
     * flag.
     */
    override fun hasExecutedFirstClick(): Boolean {
        return PreferencesHelpers.getBooleanSetting(
            application,
            R.string.first_session_first_click_complete,
            false
        )
    }
    
    override fun disableFirstClick() {
        PreferencesHelpers.setBooleanSetting(
            application,
            R.string.first_session_first_click_complete,
            true
        )
    }
    
    /**
     * Reads a separate completion flag; setFirstSessionProperties below writes only the timestamp
     * and version name, not this flag.
     */
    override fun hasSetFirstSessionProperties(): Boolean {
        return PreferencesHelpers.getBooleanSetting(
            application,
            R.string.first_session_properties_complete,
            false
        )
    }
    
    override fun getFirstSessionTimestamp(): Long {
        return PreferencesHelpers.getLongSetting(
            application,
            R.string.first_session_timestamp,
            0L
        )
    }
    
    /**
     * orEmpty turns a null result into an empty string, so callers never see null.
     */
    override fun getFirstSessionVersionName(): String {
        return PreferencesHelpers.getStringSetting(
            application,
            R.string.first_session_version_name,
            ""
        ).orEmpty()
    }
    
    /**
     * The two values are written as separate calls rather than one batch.
     */
    override fun setFirstSessionProperties(timestamp: Long, versionName: String) {
        PreferencesHelpers.setLongSetting(
            application,
            R.string.first_session_timestamp,
            timestamp
        )
        PreferencesHelpers.setStringSetting(
            application,
            R.string.first_session_version_name,
            versionName
        )
    }
    
    override fun getSessionsCount(): Int {
        return PreferencesHelpers.getIntSetting(
            application,
            R.string.pref_key_other_sessions_count,
            0
        )
    }
    
    override fun getSessionStartedTimestamp(): Long {
        return PreferencesHelpers.getLongSetting(
            application,
            R.string.pref_key_other_started_last_session_at,
            0L
        )
    }
    
    override fun getLastExitedAppTimestamp(): Long {
        return PreferencesHelpers.getLongSetting(
            application,
            R.string.pref_key_other_last_left_app_at,
            0L
        )
    }
    
    /**
     * The new count is read through getSessionsCount before the batch is applied, so a stored 3
     * becomes 4. Last-exit time, session play time, successful plays and the stream-error flag are
     * reset. As a result, the rater counters cover only the current session, and
     * getLastExitedAppTimestamp returns 0 until sessionStopped runs.
     */
    override fun sessionStarted(secondsTimestamp: Long) {
        PreferencesHelpers.setBatchSettings(application) { editor ->
            editor.putInt(
                key(R.string.pref_key_other_sessions_count),
                getSessionsCount() + 1
            )
            editor.putLong(
                key(R.string.pref_key_other_started_last_session_at),
                secondsTimestamp
            )
            editor.putLong(
                key(R.string.pref_key_other_last_left_app_at),
                0
            )
            editor.putLong(
                key(R.string.pref_key_other_session_played_time),
                0
            )
            editor.putInt(
                key(R.string.pref_key_other_rater_successfull_plays),
                0
            )
            editor.putBoolean(
                key(R.string.pref_key_other_rater_errors),
                false
            )
        }
    }
    
    /**
     * The stored exit time is what AppUsageTrackerSessionUtils.onSessionStarted compares with the
     * current time to decide whether a new session begins.
     */
    override fun sessionStopped(secondsTimestamp: Long) {
        PreferencesHelpers.setLongSetting(
            application,
            R.string.pref_key_other_last_left_app_at,
            secondsTimestamp
        )
    }
    
    override fun getTotalPlayTime(): Long {
        return PreferencesHelpers.getLongSetting(
            application,
            R.string.pref_key_other_played_time,
            0
        )
    }
    
    override fun getSessionPlayTime(): Long {
        return PreferencesHelpers.getLongSetting(
            application,
            R.string.pref_key_other_session_played_time,
            0
        )
    }
    
    /**
     * Both totals are written in one batch, so the total and session play times are updated
     * together.
     */
    override fun setPlayTimes(totalSeconds: Long, sessionSeconds: Long) {
        PreferencesHelpers.setBatchSettings(application) { editor ->
            editor.putLong(
                key(R.string.pref_key_other_played_time),
                totalSeconds
            )
            editor.putLong(
                key(R.string.pref_key_other_session_played_time),
                sessionSeconds
            )
        }
    }
    
    override fun getSmartphoneZappingCounter(): Long {
        return PreferencesHelpers.getLongSetting(
            application,
            R.string.pref_key_other_smartphone_zapping_counter,
            0
        )
    }
    
    /**
     * A stored 0 is treated as unset, so the counter is seeded from the successful play count. For
     * example, with 5 successful plays and a counter of 0, it writes 6, and later calls write 7, 8
     * and so on.
     */
    override fun incrementSmartphoneZappingCounter() {
        var smartphoneZappingCounter = getSmartphoneZappingCounter()
        if (smartphoneZappingCounter == 0L) {
            // Start from the successful play count when the counter is still unset
            smartphoneZappingCounter = getRaterSuccessfulPlayCount().toLong()
        }
        PreferencesHelpers.setLongSetting(
            application,
            R.string.pref_key_other_smartphone_zapping_counter,
            smartphoneZappingCounter + 1
        )
    }
    
    override fun hasRaterReceivedStreamError(): Boolean {
        return PreferencesHelpers.getBooleanSetting(
            application,
            R.string.pref_key_other_rater_errors,
            false
        )
    }
    
    override fun raterReceivedStreamError() {
        PreferencesHelpers.setBooleanSetting(
            application,
            R.string.pref_key_other_rater_errors,
            true
        )
    }
    
    override fun getRaterSuccessfulPlayCount(): Int {
        return PreferencesHelpers.getIntSetting(
            application,
            R.string.pref_key_other_rater_successfull_plays,
            0
        )
    }
    
    /**
     * The count is cleared back to 0 by sessionStarted, so it counts successful plays only within
     * the current session.
     */
    override fun incrementRaterSuccessfulPlayCount() {
        PreferencesHelpers.setIntSetting(
            application,
            R.string.pref_key_other_rater_successfull_plays,
            getRaterSuccessfulPlayCount() + 1
        )
    }
    
    override fun getRaterLastDisplayedSession(): Int {
        return PreferencesHelpers.getIntSetting(
            application,
            R.string.pref_key_other_rater_last_session,
            0
        )
    }
    
    /**
     * Stores the session count at which the rater was shown so it can later be compared against
     * getSessionsCount.
     */
    override fun raterDisplayed(currentSessionCount: Int) {
        PreferencesHelpers.setIntSetting(
            application,
            R.string.pref_key_other_rater_last_session,
            currentSessionCount
        )
    }
    
    override fun wasRaterUsedBefore(): Boolean {
        return PreferencesHelpers.getBooleanSetting(
            application,
            R.string.pref_key_other_rater_dismissed,
            false
        )
    }
    
    override fun raterUsed() {
        PreferencesHelpers.setBooleanSetting(
            application,
            R.string.pref_key_other_rater_dismissed,
            true
        )
    }
    
    /**
     * Only Radio playables are recorded; for any other Playable the previously stored radio id is
     * left as it is.
     */
    override fun setLastHeardStation(playable: Playable) {
        if (playable is Radio) {
            PreferencesHelpers.setLongSetting(
                application,
                R.string.pref_key_other_previous_radio_id,
                playable.objectId
            )
        }
    }
    
    /**
     * Resolves a resource id to the raw preference key string that the batch editor calls in
     * sessionStarted and setPlayTimes need.
     */
    private fun key(@StringRes resId: Int): String {
        return application.getString(resId)
    }
}
