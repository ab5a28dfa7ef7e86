package de.pellatec.truth

import android.os.HandlerThread

/**
 * Thread name is the nanosecond clock, so names are very likely unique; the thread starts at once.
 */
fun createCrashThread(handler: (Throwable) -> Boolean = NoOpCrashFilter) = HandlerThread(System.nanoTime().toString()).apply {
    setUncaughtExceptionHandler { thread, e -> handleUncaught(handler, thread, e) }
    start()
}

// Passes the error on unless the handler reports it as handled.
fun handleUncaught(handler: (Throwable) -> Boolean, thread: Thread, e: Throwable) {
    // Passing it to the default handler gives the error the default uncaught behaviour.
    if (!handler(e)) Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(thread, e) ?: throw e
}
