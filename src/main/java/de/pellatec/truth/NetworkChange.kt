package de.pellatec.truth

/**
 * Sealed class representing network availability changes.
 *
 * These values are passed to a [NetworkCallback] when connectivity changes.
 */
internal sealed class NetworkChange {
    /**
     * Network connectivity has become available.
     *
     * Represents the situation where a network connection has been restored
     * and is now available for use.
     */
    object Available : NetworkChange()

    /**
     * Network connectivity has been lost.
     *
     * Represents the situation where a network connection has become unavailable.
     */
    object Lost : NetworkChange()
}
