/*
 * The top-level log lets Kotlin callers skip the Logger prefix; both attach the stack trace.
 */
package p.haeg.adapters

import android.util.Log

/**
 * Logs the adapters' caught exceptions.
 */
object Logger {
    @JvmStatic
    fun log(e: Throwable) {
        Log.w("p.haeg.adapters", e.toString(), e)
    }
}

fun log(e: Throwable) = Logger.log(e)
