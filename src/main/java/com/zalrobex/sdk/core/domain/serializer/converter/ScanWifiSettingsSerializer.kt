/*
 * Converts Wi-Fi scan settings to and from a flat JSON object with the keys "maxWifi", "banTime",
 * "forceScanBanTime" and "minWifiRssi". Serializing a null source returns null. Deserializing
 * needs a JSON object, since any other element fails the cast, and fills any absent key from
 * ScanWifiSettings.Default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ScanWifiSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class ScanWifiSettingsSerializer: ItemSerializer<ScanWifiSettings> {

    override fun serialize(
        src: ScanWifiSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        return src?.run {

            JsonObject().apply {

                addProperty("maxWifi", src.maxWifi)
                addProperty("banTime", src.banTime)
                addProperty("forceScanBanTime", src.forceScanBanTime)
                addProperty("minWifiRssi", src.minWifiRssi)
            }
        }

    }


    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ScanWifiSettings? {

        return json?.run {
            JsonScanWifiSettings(this as JsonObject)
        }
    }

    /**
     * Values are read once, at construction, with asInt or asLong. For example, {"maxWifi":3}
     * gives maxWifi 3 plus the default ban times and RSSI threshold.
     */
    class JsonScanWifiSettings(json: JsonObject):
        ScanWifiSettings {

        override val maxWifi: Int = json.get("maxWifi")?.run{
            asInt
        } ?: ScanWifiSettings.Default.maxWifi

        override val banTime: Long = json.get("banTime")?.run{
            asLong
        }?: ScanWifiSettings.Default.banTime

        override val forceScanBanTime: Long = json.get("forceScanBanTime")?.run{
            asLong
        }?: ScanWifiSettings.Default.forceScanBanTime

        override val minWifiRssi: Int = json.get("minWifiRssi")?.run{
            asInt
        } ?: ScanWifiSettings.Default.minWifiRssi

    }

    companion object

}
