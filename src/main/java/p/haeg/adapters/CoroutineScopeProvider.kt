/*
 * One scope object lives for the whole process, and nothing in this object cancels it; its jobs
 * run on the Android main thread.
 */
package p.haeg.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The adapters' shared scope on the main thread; one failing job does not cancel the others.
 */
object CoroutineScopeProvider {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun coroutineScope(): CoroutineScope = scope
}
