package de.pellatec.truth

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import java.util.concurrent.ConcurrentHashMap

/**
 * Receives [NetworkChange]s for a request registered through [ConnectivityProvider].
 */
internal abstract class NetworkCallback {
    open fun onAvailable(network: NetworkChange.Available) {}
    open fun onLost(network: NetworkChange.Lost) {}
}

internal class NetworkCapabilitiesHolder(private val capabilities: NetworkCapabilities) {
    fun hasInternet() = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    fun hasWifiTransport() = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    fun hasCellularTransport() = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
}

/**
 * The [ConnectivityManager] calls [NetworkStateMonitor] makes.
 */
@Suppress("DEPRECATION")
internal class ConnectivityProvider(private val manager: ConnectivityManager) {

    private val callbacks = ConcurrentHashMap<NetworkCallback, ConnectivityManager.NetworkCallback>()

    /**
     * Each code is added as a required network capability.
     */
    fun networkRequest(vararg capabilities: Int): NetworkRequest =
        NetworkRequest.Builder().apply { capabilities.forEach { addCapability(it) } }.build()

    fun register(request: NetworkRequest, callback: NetworkCallback, handler: Handler) =
        manager.registerNetworkCallback(request, platformCallback(callback), handler)

    fun register(request: NetworkRequest, callback: NetworkCallback) =
        manager.registerNetworkCallback(request, platformCallback(callback))

    fun unregister(callback: NetworkCallback) {
        callbacks.remove(callback)?.let { manager.unregisterNetworkCallback(it) }
    }

    fun networkCapabilities(network: Network?): NetworkCapabilitiesHolder? =
        network?.let { manager.getNetworkCapabilities(it) }?.let { NetworkCapabilitiesHolder(it) }

    fun activeNetwork(): Network? = manager.activeNetwork

    fun allNetworks(): Array<Network> = manager.allNetworks

    fun getNetworkInfo(network: Network): NetworkInfo? = manager.getNetworkInfo(network)

    fun networkInfos(): List<NetworkInfo>? = manager.allNetworkInfo?.toList()

    private fun platformCallback(callback: NetworkCallback) = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = callback.onAvailable(NetworkChange.Available)
        override fun onLost(network: Network) = callback.onLost(NetworkChange.Lost)
    }.also { callbacks[callback] = it }
}
