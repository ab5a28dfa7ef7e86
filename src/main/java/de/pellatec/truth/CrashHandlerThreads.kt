package de.pellatec.truth

import android.os.HandlerThread

/**
 * Thread name is the nanosecond clock, so names are very likely unique; the thread starts at once.
 */
fun createCrashThread(handler: (Throwable) -> Boolean = NoOpCrashFilter) = HandlerThread(System.nanoTime().toString()).apply {
    setUncaughtExceptionHandler { thread, e -> handleUncaught(handler, thread, e) }
    start()
}

// Rethrows the error unless the handler reports it as handled.
fun handleUncaught(handler: (Throwable) -> Boolean, thread: Thread, e: Throwable) {
    // Rethrowing hands the error to the default uncaught behaviour.
    if (!handler(e)) throw e
}
