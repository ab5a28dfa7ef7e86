/*
 * Inline guards that run an action only during the first session or on the first click.
 */
@file:JvmName("AppUsageTrackerModuleKt")

package com.garlano.ituner.usagetracker

inline fun AppUsageTrackerModule.ifFirstSession(action: () -> Unit) {
    if (getSessionsCount() <= 1) {
        action()
    }
}

inline fun AppUsageTrackerModule.executeFirstClickOnce(action: () -> Unit) {
    if (!hasExecutedFirstClick()) {
        // The flag is set before the action runs, so an action that throws is not run again.
        disableFirstClick()
        action()
    }
    
}
