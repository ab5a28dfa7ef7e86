/*
 * Splits app use into sessions using the lifecycle start and stop callbacks, and keeps all session
 * state in the shared tracker module. Each stop records the exit time in seconds. The next start
 * compares that time with now, and a gap of more than two hours opens a new session. When a new
 * session opens and more than one session has been counted, the previous session's start and end
 * are stored as usage events. The counters and timers are reset only after that.
 */
package com.garlano.ituner.usagetracker

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabaseCorruptException
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garlano.ituner.MyApplication
import com.garlano.ituner.utils.Utils
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent
import java.util.Date

// Time away from the app after which a new session starts
private const val SESSION_THRESHOLD_SECONDS = 120 * 60

class AppUsageTrackerLifecycleObserver(private val trackerModule: AppUsageTrackerModule) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        val lastTimestamp = trackerModule.lastExitedAppTimestamp

        val now = Utils.getCurrentTimeInSeconds()
        // Example: exit at 1000 s and restart at 8300 s gives a gap of 7300, which is above 7200,
        // so a new session begins. Because the exit time is zeroed below, a start with no recorded
        // stop also opens a session.
        if ((now - lastTimestamp) > SESSION_THRESHOLD_SECONDS) {
            // Runs before the increment, so the saved events use the finished session's number and
            // its recorded start and exit times.
            if (trackerModule.sessionsCount > 1){
                saveLastSession()
            }
            trackerModule.incrementSessionsCount()
            trackerModule.sessionStartedTimestamp = now
            trackerModule.lastExitedAppTimestamp = 0
            trackerModule.sessionPlayTime = 0
            trackerModule.resetRaterSuccessfulPlayCount()
            trackerModule.resetRaterStreamError()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        val now = Utils.getCurrentTimeInSeconds()
        trackerModule.lastExitedAppTimestamp = now
    }

    private fun saveLastSession() {
        val sessionId: Int = trackerModule.sessionsCount
        val sessionStart: Long = trackerModule.sessionStartedTimestamp
        val sessionEnd: Long = trackerModule.lastExitedAppTimestamp
        try {
            val daoSession: DaoSession = MyApplication.getInstance().daoSession
            // Stored times are seconds, and Date takes milliseconds, hence the factor of 1000.
            AppUsageEvent.createSessionStartupEvent(daoSession, sessionId.toString() + "", Date(sessionStart * 1000))
            AppUsageEvent.createSessionEndEvent(daoSession, sessionId.toString() + "", Date(sessionEnd * 1000))
        } catch (e: SQLiteConstraintException) {
        } catch (e: SQLiteDatabaseCorruptException) {
        }
    }
}
