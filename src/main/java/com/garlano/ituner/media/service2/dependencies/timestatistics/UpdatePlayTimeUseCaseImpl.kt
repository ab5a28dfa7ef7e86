/*
 * Adds listening time, measured in whole seconds between a start call and a stop call, to the
 * totals kept by the usage tracker, and fires analytics events when the lifetime total crosses the
 * five-hour or ten-hour mark. Call startTracking, then stopAndSync, which stamps the stop time and
 * runs sync. A zero timestamp means "not set". If either stamp is zero or the stop is not later
 * than the start, stopAndSync keeps the stop stamp and adds nothing. After a successful sync both
 * stamps go back to zero, so the same interval is never counted twice.
 */
package com.garlano.ituner.media.service2.dependencies.timestatistics

import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.usagetracker.AppUsageTrackerModule
import com.garlano.ituner.utils.Utils

class UpdatePlayTimeUseCaseImpl(
    private val appUsageTrackerModule: AppUsageTrackerModule,
    private val analyticsManager: AnalyticsManager2
) : UpdatePlayTimeUseCase {

    private var startedTimestamp : Long = 0L
    private var stoppedTimestamp : Long = 0L

    override fun startTracking() {
        startedTimestamp = Utils.getCurrentTimeInSeconds()
    }

    override fun stopAndSync() {
        stoppedTimestamp = Utils.getCurrentTimeInSeconds()
        sync()
    }

    override fun reset() {
        startedTimestamp = 0L
        stoppedTimestamp = 0L
    }

    private fun sync() {
        // A missing start (still zero) or a clock that did not move forward skips the update, so a
        // stop with no matching start adds nothing.
        if (startedTimestamp != 0L && stoppedTimestamp != 0L && startedTimestamp < stoppedTimestamp) {
            val timeElapsed = stoppedTimestamp - startedTimestamp

            val oldPlayTime = appUsageTrackerModule.totalPlayTime
            val totalPlayTime = oldPlayTime + timeElapsed
            // The same elapsed time goes into both the lifetime total and the current session
            // total.
            val sessionPlayTime = appUsageTrackerModule.sessionPlayTime + timeElapsed

            appUsageTrackerModule.setPlayTimes(totalPlayTime, sessionPlayTime)

            // The stamps are cleared before the analytics check, so a later stopAndSync without a
            // new startTracking fails the guard above.
            reset()

            verifyAnalyticsGoals(oldPlayTime, totalPlayTime)
        }
    }

    private fun verifyAnalyticsGoals(oldPlayTime: Long, totalPlayTime: Long) {
        // A goal fires only when this sync crosses its threshold (18000 or 36000 seconds). Because
        // of the else-if, one sync fires at most one event: old 17000 and total 37000 cross both
        // marks, but only the five-hour event is sent.
        if (oldPlayTime < FIVE_HOURS_IN_SECONDS && totalPlayTime >= FIVE_HOURS_IN_SECONDS) {
            analyticsManager.listenedOver5Hours()
        } else if (oldPlayTime < TEN_HOURS_IN_SECONDS && totalPlayTime >= TEN_HOURS_IN_SECONDS) {
            analyticsManager.listenedOver10Hours()
        }
    }

    companion object {
        const val FIVE_HOURS_IN_SECONDS = 60 * 60 * 5
        const val TEN_HOURS_IN_SECONDS = 60 * 60 * 10
    }
}
