/*
 * Decides whether enough time has passed since recorded events. isExceeded compares against the
 * tracker's stored settings, and isExceededFor compares against this config. A missing stored time
 * always counts as exceeded.
 */
package de.pellatec.truth

class ThrottlePolicy(val config: TimingSettings, val tracker: AdEventListener) : Policy {

    override fun isExceeded(): Boolean {
        val current = tracker.getResult() ?: return true
        val lastTime = current.maxAgeMillis
        return elapsedMillis(lastTime) > current.intervalSettingB
    }

    override fun isExceededFor(mode: RequestMode) =
        isIntervalElapsed(tracker.resolveDelay(mode), resolveInterval(mode))

    fun isIntervalElapsed(lastTime: Long?, expectedInterval: Long): Boolean {
        val elapsed = lastTime?.let { elapsedMillis(it) }
        return elapsed == null || elapsed > expectedInterval
    }

    /**
     * Each mode maps to its own interval; with defaults, COARSE_ONLY is 21600000 ms, or six hours.
     */
    fun resolveInterval(mode: RequestMode) = when (mode) {
        RequestMode.COARSE_ONLY -> config.intervalSettingD
        RequestMode.FINE_ONLY -> config.intervalSettingE
        RequestMode.COARSE_AND_FINE -> config.intervalSettingC
    }
}
