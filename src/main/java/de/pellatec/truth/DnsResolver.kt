package de.pellatec.truth

import java.net.InetAddress
import okhttp3.Dns

/**
 * Fixed addresses for some host names; other names go to the system resolver.
 */
class DnsConfig(val addresses: Map<String, List<InetAddress>>)

internal class DnsResolver(private val config: DnsConfig) : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        config.addresses[hostname] ?: Dns.SYSTEM.lookup(hostname)
}
