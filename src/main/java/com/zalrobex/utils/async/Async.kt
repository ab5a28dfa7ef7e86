/*
 * Runs work on a shared cached thread pool and lets it post results back to the main thread.
 * doAsync holds the receiver only through a weak reference. uiThread calls its block with that
 * receiver, directly when already on the main looper and through a main-thread Handler otherwise.
 */
package com.zalrobex.utils.async

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs a block on a background thread; inside it, uiThread { } hands work back to the main thread
 * while the receiver is still reachable.
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)

private val asyncExecutor: ExecutorService by lazy { Executors.newCachedThreadPool() }
private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return asyncExecutor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            // Without a handler, the throwable is rethrown inside the task and surfaces only
            // through the returned Future.
            exceptionHandler?.invoke(t) ?: throw t
        }
    }
}

fun <T> AsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // Returns false and skips the block once the receiver has been garbage collected.
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}
