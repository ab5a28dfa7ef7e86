/*
 * A cleanup action that does nothing, used as the default by produceUntilClosed.
 */
package de.pellatec.truth

object NoOpCloseAction : () -> Unit {
    override fun invoke() = Unit
}
