/*
 * Drops every throwable; produceUntilClosed uses it by default for cleanup failures.
 */
package de.pellatec.truth

object NoOpErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) = Unit
}
