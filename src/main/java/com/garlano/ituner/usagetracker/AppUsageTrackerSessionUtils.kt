/*
 * Decides whether bringing the app forward starts a new usage session and records when the app is
 * left. A new session starts only when more than two hours have passed since the last recorded
 * exit. In that case the previous session's number, start time and exit time are read before
 * sessionStarted overwrites them, then stored as startup and end events in the database. All
 * persistence runs in GlobalScope coroutines on the IO dispatcher.
 */
package com.garlano.ituner.usagetracker

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabaseCorruptException
import com.garlano.ituner.MyApplication
import com.garlano.ituner.utils.Utils
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object AppUsageTrackerSessionUtils {
    
    fun onSessionStarted(trackerModule: AppUsageTrackerModule) {
        val lastExitedAppTimestamp: Long = trackerModule.getLastExitedAppTimestamp()
    
        val currentTimeInSeconds: Long = Utils.getCurrentTimeInSeconds()
        // The threshold is 2 * 60 * 60 = 7200 seconds. For example, an exit at 1000 and a current
        // time of 8300 give a gap of 7300, so a new session starts. Because sessionStarted resets
        // the exit time to 0, a start call made before any stop is recorded always passes this
        // check.
        if (currentTimeInSeconds - lastExitedAppTimestamp > 2 * 60 * 60) {
            GlobalScope.launch(Dispatchers.IO) {
                // These values must be read before sessionStarted runs, because it increments the
                // count and zeroes the exit time.
                val oldSessionsCount = trackerModule.getSessionsCount()
                val startedLastSessionAt = trackerModule.getSessionStartedTimestamp()
                val lastLeftAppAt = trackerModule.getLastExitedAppTimestamp()
            
                trackerModule.sessionStarted(currentTimeInSeconds)
            
                // A count of 0 means there was no earlier session and a count of 1 means the first
                // session; neither is saved as events.
                if (oldSessionsCount > 1) {
                    saveLastSession(oldSessionsCount, startedLastSessionAt, lastLeftAppAt)
                }
            }
        }
    }
    
    fun onSessionStopped(trackerModule: AppUsageTrackerModule) {
        val currentTimeInSeconds: Long = Utils.getCurrentTimeInSeconds()
    
        // The timestamp is taken on the caller's thread, so the recorded exit time does not depend
        // on when the coroutine actually runs.
        GlobalScope.launch(Dispatchers.IO) {
            trackerModule.sessionStopped(currentTimeInSeconds)
        }
    }
    
    private suspend fun saveLastSession(
        sessionId: Int,
        startedLastSessionAt: Long,
        lastLeftAppAt: Long
    ): Unit = coroutineScope {
        try {
            val daoSession = MyApplication.instance.daoSession
            // The stored times are in seconds, so they are multiplied by 1000 to give the
            // milliseconds that Date expects.
            AppUsageEvent.createSessionStartupEvent(
                daoSession, sessionId.toString(),
                Date(startedLastSessionAt * 1000)
            )
            AppUsageEvent.createSessionEndEvent(
                daoSession, sessionId.toString(),
                Date(lastLeftAppAt * 1000)
            )
        } catch (e: SQLiteConstraintException) {
            // Ignored
        } catch (e: SQLiteDatabaseCorruptException) {
            // Ignored
        }
    }
}
