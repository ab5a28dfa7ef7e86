package com.zalrobex.weplansdk

/** The connected wifi network. Channel and band follow from the frequency (MHz). */
interface WifiData : WifiPerformance {
    val wifiSsid: String
    val wifiBssid: String
    val privateIp: String
    val frequency: Int
    val rssi: Int
    val wifiProviderName: String
    val wifiProviderAsn: String

    fun getLinkSpeed(): Int

    val channel: Int
        get() = when {
            frequency == 2484 -> 14
            frequency in 2412..2472 -> (frequency - 2407) / 5
            frequency in 5000..5900 -> (frequency - 5000) / 5
            frequency in 5955..7115 -> (frequency - 5950) / 5
            else -> -1
        }

    fun getBand(): WifiBand = WifiBand.fromFrequency(frequency)

    fun hasWifiProviderInfo(): Boolean = wifiProviderName.isNotEmpty()
}
