package de.pellatec.truth

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * CoroutineScope container with centralized error handling and restart capabilities.
 *
 * This class manages a SupervisorJob-based CoroutineScope that can be restarted.
 * It includes centralized exception handling with a configurable error predicate.
 *
 * ## Key Features
 * - **Supervision**: Child failures don't cancel siblings
 * - **Error Handling**: Exceptions rejected by the predicate are rethrown
 * - **Thread Safety**: Synchronized restart operations
 * - **Restart Callbacks**: The cancelled job is handed to a restart callback
 * - **Configurable Dispatchers**: Default to IO dispatcher with customizable options
 *
 * @property dispatcher The dispatcher for child coroutines. Defaults to [Dispatchers.IO]
 * @param errorHandler Predicate for determining which exceptions should be swallowed
 *                     rather than propagated. Defaults to [EnvironmentChecker]
 */
class CoroutineScopeHolder(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val errorHandler: ErrorPredicate = EnvironmentChecker()
) {
    /**
     * Current CoroutineScope instance. Thread-safe via volatile access.
     */
    @Volatile
    private var scope = createScope()

    /**
     * Creates a new CoroutineScope with supervision and custom exception handling.
     *
     * @return Fresh CoroutineScope instance with SupervisorJob and exception handler
     */
    private fun createScope(): CoroutineScope {
        // A SupervisorJob keeps one failing child from cancelling the other children or the scope.
        val supervisor = SupervisorJob()
        // The handler sees only uncaught exceptions from launch-style children; those the
        // predicate accepts are swallowed, the rest are rethrown on the thread that raised them.
        val context = supervisor + dispatcher + object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                if (!errorHandler.test(exception)) throw exception
            }
        }
        return CoroutineScope(context)
    }

    /**
     * Cancels the current scope and creates a fresh one. Thread-safe operation.
     *
     * This method:
     * 1. Cancels all running coroutines in the current scope
     * 2. Executes a callback with the cancelled job
     * 3. Creates and installs a new scope for future operations
     *
     * @param onCancel Callback invoked after cancellation with the job reference.
     */
    @Synchronized
    fun restart(onCancel: (Job) -> Unit = {}) {
        // Cancelling the scope cancels its supervisor job and every child launched through this
        // holder.
        scope.cancel()
        // This is the job of the scope just cancelled, since the field is replaced only on the
        // next line.
        onCancel(scope.coroutineContext.job)
        // Launches that read the volatile field after this assignment go to the fresh scope; a
        // launch racing with restart may still land in the cancelled one and never run.
        scope = createScope()
    }

    /**
     * Launches a new coroutine in the current scope.
     *
     * @param dispatcher Optional dispatcher override for this specific coroutine.
     *                  Defaults to scope's default dispatcher if not specified.
     * @param start CoroutineStart option, typically [CoroutineStart.DEFAULT]
     * @param block The suspending function to execute within the coroutine
     * @return The launched [Job]
     */
    fun launch(
        dispatcher: CoroutineDispatcher? = null,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // A null dispatcher keeps the scope's dispatcher; a given one overrides it for this
        // coroutine only.
        return scope.launch(
            context = dispatcher ?: EmptyCoroutineContext,
            start = start,
            block = block
        )
    }
}
