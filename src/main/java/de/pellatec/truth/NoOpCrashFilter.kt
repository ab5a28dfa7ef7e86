/*
 * Reports no error as handled, so handleUncaught always passes errors on.
 */
package de.pellatec.truth

object NoOpCrashFilter : (Throwable) -> Boolean {
    override fun invoke(e: Throwable): Boolean {
        return false
    }
}
