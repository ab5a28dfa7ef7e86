/*
 * Adds releaseResources to Callable, so whoever runs a task can free its data.
 */
package p.haeg.adapters

import java.util.concurrent.Callable

/**
 * A task the adapters hand to an executor; releaseResources drops what it holds once it is done.
 */
interface CallableTask<V> : Callable<V> {
    fun releaseResources()
}
