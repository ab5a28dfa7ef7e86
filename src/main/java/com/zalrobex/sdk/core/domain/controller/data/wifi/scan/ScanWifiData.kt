/*
 * Describes one Wi-Fi access point seen in a scan, and derives its band and channel number from
 * its frequency in MHz. The companion turns lists of these records into JSON and back through a
 * converter built on first use, with one shared list TypeToken for both directions.
 */
package com.zalrobex.sdk.core.domain.controller.data.wifi.scan

import com.zalrobex.weplansdk.JsonListConverter
import com.zalrobex.weplansdk.JsonListConverterFactory
import com.zalrobex.weplansdk.WifiBand
import com.zalrobex.weplansdk.WifiCapabilities
import com.google.gson.reflect.TypeToken
import kotlin.math.min

interface ScanWifiData {
    val timestamp: Long
    val frequency: Int
    val capabilities: WifiCapabilities
    val rssi: Int
    val ssid: String
    val bssid: String
    val channelWidth: Int?
    val venueName: String?
    /** The centre frequency of the whole channel, when the scan reports it. */
    val centerFrequency: Int?
        get() = null

    fun getWifiBand(): WifiBand {
        return WifiBand.fromFrequency(this.frequency)
    }

    /**
     * Exact matches come first. Other frequencies inside 2412..2484 round down in 5 MHz steps and
     * are capped at 14, so 2414 gives 1 and 2480 gives 14. 5 GHz values count up from channel 34,
     * so 5180 gives (5180 - 5170) / 5 + 34 = 36. Any other frequency gives -1.
     */
    fun getChannel(frequency: Int = this.frequency): Int {
        return when(frequency) {
            2412 -> 1
            2417 -> 2
            2422 -> 3
            2427 -> 4
            2432 -> 5
            2437 -> 6
            2442 -> 7
            2447 -> 8
            2452 -> 9
            2457 -> 10
            2462 -> 11
            2467 -> 12
            2472 -> 13
            2484 -> 14
            in 2412..2484 -> (min(14, (frequency - 2412) / 5 + 1)) // Channels 1-14 (2.4 GHz)
            in 5170..5825 -> ((frequency - 5170) / 5 + 34) // Channels 34-165 (5 GHz)
            else -> -1 // Unknown
        }
    }

    companion object {
        private val converterLazy = lazy { JsonListConverterFactory.converterOf(ScanWifiData::class.java) }
        private val converter: JsonListConverter<ScanWifiData>
            get() = converterLazy.value

        private val wifiListType = object : TypeToken<List<ScanWifiData>>(){}

        /**
         * A null input gives an empty list and never reaches the converter.
         */
        fun fromJson(json: String?): List<ScanWifiData> {
            return json?.let { converter.fromJson(it, wifiListType) } ?: emptyList()
        }

        fun toJson(deviceList: List<ScanWifiData>): String {
            return converter.toJson(deviceList, wifiListType)
        }
    }
}
