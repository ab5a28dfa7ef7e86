package de.pellatec.truth

/**
 * Sealed class representing the current network connectivity state.
 *
 * This sealed class categorizes network availability into four distinct states
 * based on the combination of available network types.
 *
 * @property value Numeric identifier for the network state
 */
sealed class NetworkState(val value: Int) {

    /**
     * Only Wi-Fi network is available.
     *
     * Represents a state where cellular data connectivity is unavailable
     * but Wi-Fi is connected.
     */
    object WifiOnly : NetworkState(value = 0)

    /**
     * Only cellular data network is available.
     *
     * Represents a state where Wi-Fi connectivity is unavailable
     * but cellular data connection is active.
     */
    object CellularOnly : NetworkState(value = 1)

    /**
     * Both Wi-Fi and cellular data networks are available.
     *
     * Represents the state where both network types
     * are connected simultaneously.
     */
    object WifiAndCellular : NetworkState(value = 2)

    /**
     * No network connectivity available.
     *
     * Represents the state where neither
     * Wi-Fi nor cellular networks are available.
     */
    object Offline : NetworkState(value = 3)
}
