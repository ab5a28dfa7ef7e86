/*
 * Writes one scan result into a flat JSON object and reads it back as JsonScanWifiData. That is a
 * ScanWifiData which copies every field out of the object once, when it is built, and uses a
 * default for any missing key. Channel and band are written but never read back.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.WifiCapabilities
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

/**
 * One scanned wifi network. Channel width and venue name are written only when known; channel and
 * band are written for the reader's convenience and follow from the frequency.
 */
class ScanWifiSerializer : ItemSerializer<ScanWifiData> {

    /**
     * A null scan result gives null.
     */
    override fun serialize(src: ScanWifiData?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("timestamp", it.timestamp)
                addProperty("frequency", it.frequency)
                // Computed from the scan result when written. JsonScanWifiData has no field that
                // reads them back.
                addProperty("channel", it.getChannel())
                addProperty("band", it.getWifiBand().value)
                // Stored as its numeric value, which deserialize turns back with
                // WifiCapabilities.fromValue.
                addProperty("capabilities", it.capabilities.value)
                addProperty("rssi", it.rssi)
                addProperty("ssid", it.ssid)
                addProperty("bssid", it.bssid)
                // Both optional keys are left out when null, so they read back as null.
                it.channelWidth?.let { width -> addProperty("channelWidth", width) }
                it.venueName?.let { venue -> addProperty("venueName", venue) }
            }
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ScanWifiData? {
        // The element must be a JSON object: the cast fails for an array or a primitive.
        return json?.let { JsonScanWifiData(it as JsonObject) }
    }

    class JsonScanWifiData(json: JsonObject) : ScanWifiData {
        /**
         * Missing keys give defaults, not errors: timestamp and frequency 0, capabilities Unknown,
         * rssi Int.MIN_VALUE, and empty ssid and bssid.
         */
        override val timestamp: Long = json["timestamp"]?.asLong ?: 0L
        override val frequency: Int = json["frequency"]?.asInt ?: 0
        override val capabilities: WifiCapabilities = json["capabilities"]?.asInt?.let { WifiCapabilities.fromValue(it) } ?: WifiCapabilities.Unknown
        override val rssi: Int = json["rssi"]?.asInt ?: Int.MIN_VALUE
        override val ssid: String = json["ssid"]?.asString ?: ""
        override val bssid: String = json["bssid"]?.asString ?: ""
        override val channelWidth: Int? = json["channelWidth"]?.asInt
        override val venueName: String? = json["venueName"]?.asString
    }
}
