/*
 * Pairs the transport of the active network with its capabilities.
 */
package com.zalrobex.weplansdk

/** The active data network's transport and capabilities. */
interface DataConnectivityInfo {
    val transport: ConnectivityTransport
    val capabilities: DataConnectivityCapabilities

    /** Link bandwidths in kbps and the network's capabilities. */
    interface DataConnectivityCapabilities {
        val downstreamBandwidth: Int
        val upstreamBandwidth: Int
        val capabilities: List<Capability>

        /**
         * Default reports zero bandwidth in both directions and no capabilities.
         */
        object Default : DataConnectivityCapabilities {
            override val downstreamBandwidth: Int = 0
            override val upstreamBandwidth: Int = 0
            override val capabilities: List<Capability> = emptyList()
        }
    }
}
