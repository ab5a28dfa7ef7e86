/*
 * Assembles a WifiProviderRepository from an in-memory cache, a legacy SQLite data source and a
 * newer data source over the database from DatabaseProvider. The file also defines that cache.
 * Each createRepository call builds a fresh cache, so cached entries aren't shared between
 * repositories.
 */
package com.zalrobex.weplansdk

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.datasource.SqliteWifiProviderDataSource

object WifiProviderRepositoryFactory {

    fun createRepository(context: Context): WifiProviderRepository {
        return WifiProviderRepositoryImpl(
            cache = InMemoryWifiProviderCache(),
            legacySource = SqliteWifiProviderDataSource(context),
            newSource = WifiProviderDataSource(DatabaseProvider.getDatabase(context))
        )
    }

    /**
     * Keeps providers in two maps. Those with a known BSSID are keyed by BSSID, and those with an
     * unknown BSSID are keyed by private IP.
     */
    class InMemoryWifiProviderCache : WifiProviderCache {
        
        private val knownBssidProviders = HashMap<String, WifiProviderData>()
        private val unknownIpProviders = HashMap<String, WifiProviderData>()
        
        /**
         * An unknown-BSSID entry goes only into the IP map, so getByBssid never returns it. Saving
         * again under the same key replaces the earlier entry.
         */
        override fun save(data: WifiProviderData) {
            if (data.isUnknownBssid) {
                unknownIpProviders[data.privateIp] = data
            } else {
                knownBssidProviders[data.wifiBssid] = data
            }
        }
        
        override fun getByBssid(bssid: String): WifiProviderData? {
            return knownBssidProviders[bssid]
        }
        
        override fun getUnknownWifiProviderByIp(ip: String): WifiProviderData? {
            return unknownIpProviders[ip]
        }
        
        override fun deleteAll() {
            knownBssidProviders.clear()
            unknownIpProviders.clear()
        }
        
        override fun deleteExpired() {
            // Expired keys are copied into a separate list before removal, so the map isn't
            // modified while it is being walked.
            for (bssid in knownBssidProviders.filter { it.value.isExpired }.keys.toList()) {
                knownBssidProviders.remove(bssid)
            }
            for (ip in unknownIpProviders.filter { it.value.isExpired }.keys.toList()) {
                unknownIpProviders.remove(ip)
            }
        }
    }
}
