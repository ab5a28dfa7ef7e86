package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/**
 * The internet provider seen behind a wifi network. Networks whose BSSID can't be read are stored
 * under UNKNOWN_BSSID and told apart by the device's private IP; those entries expire.
 */
interface WifiProviderData {
    val wifiBssid: String
    val privateIp: String
    val providerName: String
    val providerAsn: String
    val rangeStart: String
    val rangeEnd: String
    val expireDate: WeplanDate

    val isUnknownBssid: Boolean get() = wifiBssid == UNKNOWN_BSSID
    val isExpired: Boolean get() = expireDate.isBeforeNow()

    companion object {
        const val UNKNOWN_BSSID = "02:00:00:00:00:00"
    }
}
