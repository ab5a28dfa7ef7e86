/*
 * Counts the activities that are started but not yet stopped, skipping those of the ignored
 * classes. A count of zero means the app is in the background. The observer must be registered
 * before any activity starts, because the count begins at zero.
 */
package com.garlano.ituner.application.foreground

import android.app.Activity
import android.app.Application
import com.garlano.ituner.application.DefaultActivityLifecycleCallbacks

/**
 * Tells when the app comes to the foreground (first started activity) and goes to the background
 * (last activity stopped). Activities of the ignored classes are not counted.
 */
abstract class AppForegroundObserver : DefaultActivityLifecycleCallbacks {

    private var ignoredActivities: List<Class<out Activity>> = emptyList()
    private var startedCount = 0

    open fun onAppForegrounded(firstActivity: Activity) {}

    open fun onAppBackgrounded(lastActivity: Activity) {}

    fun setIgnoreActivities(activities: List<Class<out Activity>>) {
        ignoredActivities = activities
    }

    private fun isIgnored(activity: Activity) = ignoredActivities.any { it.isInstance(activity) }

    override fun onActivityStarted(activity: Activity) {
        if (isIgnored(activity)) return
        // Post-increment: going from 0 to 1 fires onAppForegrounded, while going from 1 to 2, for
        // example when a second activity starts, fires nothing.
        if (startedCount++ == 0) onAppForegrounded(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop with no counted start, for example for an activity started before registration,
        // is dropped so the count never goes below zero.
        if (isIgnored(activity) || startedCount == 0) return
        if (--startedCount == 0) onAppBackgrounded(activity)
    }

    companion object {
        @JvmStatic
        fun register(application: Application, observer: AppForegroundObserver) {
            application.registerActivityLifecycleCallbacks(observer)
        }
    }
}
