package de.pellatec.truth

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow

/**
 * Monitors network connectivity changes and provides network status information.
 *
 * This implementation uses version-specific checks for different Android API levels,
 * and exposes connectivity changes as a Flow of [Priority]. Additionally provides direct
 * queries for network state and capabilities.
 *
 * ## Key Features
 * - Version-specific network analysis
 * - Wi-Fi and cellular network availability detection
 * - Internet capability query for the active network
 * - Errors during queries fall back to default values
 */
internal class NetworkStateMonitor(
    private val connectivity: ConnectivityProvider?
) : LocationSource {

    /**
     * Lazily initialized looper of a background handler thread used for network callbacks.
     *
     * Obtained from the thread created by [createCrashThread].
     */
    private val mainLooper by lazy { createCrashThread().looper }

    /**
     * Emits network availability changes as a Flow.
     *
     * ## Registration Behavior
     * - Registers a network callback when the Flow is collected
     * - Unregisters the callback when Flow collection stops
     * - On Android O and later the callback runs on [mainLooper]
     *
     * ## Emission Rules
     * - Emits [Priority.Medium] when network becomes available
     * - Emits [Priority.Low] when network is lost
     * - Skips the first emission
     * - Closes the Flow with the exception if registration fails
     * - Returns an empty Flow when no connectivity provider is present
     *
     * @return Flow<Priority> for observation of network changes
     */
    override val priorityChanges: Flow<Priority>
        get() {
            // Without a provider no callback is registered, and collectors complete at once.
            val connectivity = connectivity ?: return emptyFlow()
            // Each collection registers its own callback, so two collectors mean two
            // registrations.
            return callbackFlow<Priority> {
                val callback = object : NetworkCallback() {
                    override fun onAvailable(network: NetworkChange.Available) {
                        // trySend never suspends the callback thread; a value is dropped if the
                        // buffer is full or the channel is closed.
                        trySend(Priority.Medium)
                    }

                    override fun onLost(network: NetworkChange.Lost) {
                        trySend(Priority.Low)
                    }
                }
                // The request is built from the three capability or transport codes passed here;
                // the same request is used on every platform branch.
                val request = connectivity.networkRequest(4, 12, 15)
                try {
                    // From Android O the callback runs on the background looper, not the main
                    // thread.
                    if (AndroidVersion.isAtLeastO()) {
                        connectivity.register(request, callback, Handler(mainLooper))
                    } else {
                        connectivity.register(request, callback)
                    }
                } catch (e: Throwable) {
                    // Closing with the cause makes the collector see the registration error.
                    close(cause = e)
                }

                // Cleanup: unregister callback when Flow collection stops
                produceUntilClosed { connectivity.unregister(callback) }
            }
                .drop(1)
        }

    /**
     * Synchronously retrieves the current internet connectivity status of the active network.
     *
     * @return [Priority.Medium] if the active network has internet capability, [Priority.Low] if it
     *         has not, and [Priority.High] if there is no provider, no active network, no capability
     *         information or an error occurred
     */
    override val priority: Priority
        get() {
            val connectivity = connectivity ?: return Priority.High
            return try {
                // This early return leaves only the getter body, so a missing active network gives
                // High, as no provider does.
                val network = activeNetwork ?: return Priority.High
                // A missing capability object yields null, treated like a missing network.
                when (connectivity.networkCapabilities(network)?.hasInternet()) {
                    true -> Priority.Medium
                    false -> Priority.Low
                    null -> Priority.High
                }
            } catch (e: Throwable) {
                // Never throw from connectivity checks
                Priority.High
            }
        }

    /**
     * Synchronously retrieves the best available network object.
     *
     * Used for internal network capability queries.
     *
     * @return [Network] object representing the currently active network, or null
     */
    private val activeNetwork: Network?
        get() = connectivity?.let { connectivity ->
            when {
                // From Android Q the platform's active network is used directly; an error gives
                // null.
                AndroidVersion.isAtLeastQ() -> try {
                    connectivity.activeNetwork()
                } catch (e: Throwable) {
                    null
                }
                // On M to P the first connected network in allNetworks is taken, which need not be
                // the system default.
                AndroidVersion.isAtLeastM() -> connectivity.allNetworks().firstNotNullOfOrNull { network ->
                    try {
                        val info = connectivity.getNetworkInfo(network)
                        // A null info counts as not connected.
                        if (info?.isConnected == true) network else null
                    } catch (e: Throwable) {
                        null
                    }
                }
                else -> null
            }
        }

    /**
     * Synchronously retrieves current network capabilities for the active network.
     *
     * @return [NetworkCapabilitiesHolder] object containing network capability information, or null
     */
    private val capabilities: NetworkCapabilitiesHolder?
        get() = connectivity?.networkCapabilities(activeNetwork)

    /**
     * Synchronously determines if Wi-Fi network is currently connected.
     *
     * Uses version-specific detection methods:
     * - **Android M+**: Checks the Wi-Fi transport of the active network's capabilities
     * - **Older platforms**: Checks connected legacy network infos of type [ConnectivityManager.TYPE_WIFI]
     *
     * @return Boolean indicating Wi-Fi connectivity status
     */
    private val isWifi: Boolean
        get() = when {
            // The capability-based check is used from M; on Q and later activeNetwork is the
            // platform's active network, on M to P the first connected one.
            AndroidVersion.isAtLeastM() -> {
                capabilities?.hasWifiTransport() == true
            }
            else -> hasNetworkType(ConnectivityManager.TYPE_WIFI)
        }

    /**
     * Synchronously determines if cellular network is currently connected.
     *
     * Uses version-specific detection methods:
     * - **Android M+**: Checks the cellular transport of the active network's capabilities
     * - **Older platforms**: Checks connected legacy network infos of type [ConnectivityManager.TYPE_MOBILE]
     *
     * @return Boolean indicating cellular connectivity status
     */
    private val isCellular: Boolean
        get() = when {
            AndroidVersion.isAtLeastM() -> {
                capabilities?.hasCellularTransport() == true
            }
            else -> hasNetworkType(ConnectivityManager.TYPE_MOBILE)
        }

    /**
     * Network state classification.
     *
     * Provides a high-level assessment of available network types using
     * the combination of Wi-Fi and cellular availability detection methods.
     *
     * @return NetworkState
     */
    override val state: NetworkState
        get() {
            // Each check queries the provider separately, so the two values may come from
            // different moments.
            val hasWifi = isWifi
            val hasCellular = isCellular
            return when {
                // Both checks must be true for WifiAndCellular; the order keeps that case ahead of
                // the single ones.
                hasWifi && hasCellular -> NetworkState.WifiAndCellular
                hasWifi -> NetworkState.WifiOnly
                hasCellular -> NetworkState.CellularOnly
                else -> NetworkState.Offline
            }
        }

    /**
     * Network type detection using deprecated legacy APIs.
     *
     * Used on platforms below Android M.
     *
     * @param targetType The deprecated network type constant to check for (TYPE_WIFI or TYPE_MOBILE)
     * @return Boolean indicating connectivity of the specified type, or false on errors
     */
    @Suppress("DEPRECATION")
    private fun hasNetworkType(targetType: Int): Boolean {
        // A missing provider, a null list or a thrown error all give false.
        return runCatching {
            connectivity?.networkInfos()?.any { it.isConnected && it.type == targetType } == true
        }.getOrDefault(false)
    }
}
