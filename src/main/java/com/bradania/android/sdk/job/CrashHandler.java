/*
 * Uncaught-exception handler that logs the crash, then forwards it to the handler that was the
 * default when this one was created.
 */
package com.bradania.android.sdk.job;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Logs an uncaught exception of the SDK's threads and hands it on to the handler that was set
 * before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already one of these, its saved handler is taken instead, so a
        // second instance does not log the same exception twice.
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.l(throwable, "CrashHandler: uncaught exception in " + thread.getName());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
