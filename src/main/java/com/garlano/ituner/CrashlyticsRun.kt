/*
 * Runs a start-up or consent step and turns any Throwable it throws into a non-fatal Crashlytics
 * report. Java callers pass a CrashlyticsAction, which is forwarded to the inline lambda version.
 */
package com.garlano.ituner

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Runs [block]; anything it throws is recorded as a non-fatal crash instead of reaching the
 * caller, so one failing SDK or step never stops the rest of start-up.
 */
inline fun runWithCrashlytics(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}

/** A start-up or consent step run through [runWithCrashlytics]. */
fun interface CrashlyticsAction {
    fun execute()
}

fun runWithCrashlytics(action: CrashlyticsAction) = runWithCrashlytics { action.execute() }
