package com.zalrobex.weplansdk

/** A store of wifi providers by BSSID, or by private IP for unknown BSSIDs. */
interface WifiProviderCache {
    fun save(data: WifiProviderData)
    fun getByBssid(bssid: String): WifiProviderData?
    fun getUnknownWifiProviderByIp(ip: String): WifiProviderData?
    fun deleteAll()
    fun deleteExpired()
}
