/*
 * Nests the link-properties model under the connectivity type; LinkPropertiesDefaults stands in
 * when no link is known.
 */
package com.zalrobex.weplansdk

/** The active data network. */
interface DataConnectivity {

    /** The link's interface, addresses, DNS servers, search domains and MTU. */
    interface LinkProperties {
        val interfaceName: String
        val linkAddressList: List<String>
        val dnsAddressList: List<String>
        val domains: String
        val mtu: Int

        object LinkPropertiesDefaults : LinkProperties {
            override val interfaceName: String = ""
            override val linkAddressList: List<String> = emptyList()
            override val dnsAddressList: List<String> = emptyList()
            override val domains: String = ""
            /**
             * An MTU of 0 is not a real size, so the default cannot be mistaken for a value read
             * from a link.
             */
            override val mtu: Int = 0
        }
    }
}
