package com.zalrobex.weplansdk

/** The wifi providers known to the SDK. */
interface WifiProviderRepository : WifiProviderCache

/**
 * Reads the memory cache first, then the database (newSource), then the table of older SDK
 * versions (legacySource); an entry found further down is copied up. Saves go to the cache and the
 * database; deletes reach all three.
 */
class WifiProviderRepositoryImpl(
    private val cache: WifiProviderCache,
    private val legacySource: WifiProviderCache,
    private val newSource: WifiProviderCache
) : WifiProviderRepository {

    override fun save(data: WifiProviderData) {
        cache.save(data)
        newSource.save(data)
    }

    override fun getByBssid(bssid: String): WifiProviderData? = find { it.getByBssid(bssid) }

    override fun getUnknownWifiProviderByIp(ip: String): WifiProviderData? = find { it.getUnknownWifiProviderByIp(ip) }

    private fun find(read: (WifiProviderCache) -> WifiProviderData?): WifiProviderData? {
        read(cache)?.takeIf { !it.isExpired }?.let { return it }
        read(newSource)?.takeIf { !it.isExpired }?.let { cache.save(it); return it }
        return read(legacySource)?.takeIf { !it.isExpired }?.also { save(it) }
    }

    override fun deleteAll() {
        cache.deleteAll()
        newSource.deleteAll()
        legacySource.deleteAll()
    }

    override fun deleteExpired() {
        cache.deleteExpired()
        newSource.deleteExpired()
        legacySource.deleteExpired()
    }
}
