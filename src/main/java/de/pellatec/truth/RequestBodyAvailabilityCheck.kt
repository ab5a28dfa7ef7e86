/*
 * True if an empty request body can be built without throwing.
 */
package de.pellatec.truth

object RequestBodyAvailabilityCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return runCatching { emptyRequestBody() }.isSuccess
    }
}
