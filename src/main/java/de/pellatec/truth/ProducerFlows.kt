/*
 * Helpers for callback flows: one suspends until the channel closes, then runs cleanup and routes
 * its errors to a handler. The other ends a flow quietly on a SecurityException.
 */
package de.pellatec.truth

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

suspend fun ProducerScope<*>.produceUntilClosed(
    errorHandler: (Throwable) -> Unit = NoOpErrorHandler,
    cleanup: () -> Unit = NoOpCloseAction
) = awaitClose {
    runCatching {
        cleanup()
    }.exceptionOrNull()?.let { errorHandler(it) }
}

fun <T> Flow<T>.catchSecurityErrors() = catch { e ->
    if (e is SecurityException) return@catch
    throw e
}
