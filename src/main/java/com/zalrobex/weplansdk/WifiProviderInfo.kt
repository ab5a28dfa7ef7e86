package com.zalrobex.weplansdk

import com.google.gson.JsonObject

/** The provider of the Wi-Fi a record was made on, as far as it is known. */
interface WifiProviderInfo {
    val wifiProviderName: String
    val wifiProviderAsn: String

    fun hasWifiProviderInfo(): Boolean = wifiProviderName.isNotEmpty()

    companion object {
        /** The provider's IP range as {"start": ..., "end": ...}. */
        fun getIpRangeJson(start: String, end: String): JsonObject = JsonObject().apply {
            addProperty("start", start)
            addProperty("end", end)
        }
    }
}
