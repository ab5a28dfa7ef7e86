/*
 * Supplies one shared CoroutineScopeHolder, created with its defaults on first read of scope.
 */
package de.pellatec.truth

internal object CoroutineScopeProvider {
private val scopeLazy = lazy { CoroutineScopeHolder() }
val scope: CoroutineScopeHolder by scopeLazy
}
