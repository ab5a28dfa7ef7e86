/*
 * Converts WifiProviderSettings to and from JSON under four keys: the SSID flag, the remote
 * database date as epoch milliseconds, the list of IP provider URLs and the valid-days count for
 * unknown networks. A null source serializes to null and a null element deserializes to null.
 * JsonWifiProviderSettings reads each key once when it is constructed.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.WifiProviderSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Serializer that will define how wifi provider settings will be
 * parsed to json and deserialized from json
 */
internal class WifiProviderSettingsSerializer
    : ItemSerializer<WifiProviderSettings> {

    companion object {
        /**
         * lazy defers building the Gson until the URL list is first converted in either direction.
         */
        private val gson: Gson by lazy { GsonBuilder().create() }
        /**
         * The anonymous TypeToken subclass keeps the List<String?> element type that erasure would
         * drop, so Gson writes and reads the URLs as a JSON string array.
         */
        private val arrayStringType: Type = object : TypeToken<List<String?>?>() {}.type
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): WifiProviderSettings? {
        // A JSON element that is not an object fails the cast with ClassCastException.
        return json?.let { JsonWifiProviderSettings(it as JsonObject) }
    }

    override fun serialize(
        src: WifiProviderSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        val wifiProviderSettings = src ?: return null
        return JsonObject().apply {
            addProperty("ssidInfoEnabled", wifiProviderSettings.isSsidInfoEnabled)
            // The date is stored as its millis and rebuilt with WeplanDate(long), so a timestamp
            // of 1000 comes back as WeplanDate(1000).
            addProperty("remoteDatabaseTimestamp", wifiProviderSettings.remoteDatabaseDate.millis)
            val jsonList = gson.toJsonTree(wifiProviderSettings.ipProviderUrlList, arrayStringType)
            add("ipProviderList", jsonList)
            addProperty("unknownValidDays", wifiProviderSettings.validDaysForUnknownWifi)
        }
    }

    // Every scalar field falls back to WifiProviderSettings.Default when its key is absent, so
    // partial JSON still yields complete settings.
    class JsonWifiProviderSettings(json: JsonObject): WifiProviderSettings {
        override val remoteDatabaseDate: WeplanDate =
            json["remoteDatabaseTimestamp"]?.let {
                WeplanDate(it.asLong)
            } ?: WifiProviderSettings.Default.remoteDatabaseDate

        override val isSsidInfoEnabled: Boolean =
            json["ssidInfoEnabled"]?.asBoolean ?:
                WifiProviderSettings.Default.isSsidInfoEnabled

        override val ipProviderUrlList: List<String> =
            gson.fromJson(json.getAsJsonArray("ipProviderList"), arrayStringType)

        override val validDaysForUnknownWifi: Int =
            json["unknownValidDays"]?.asInt ?: WifiProviderSettings.Default.validDaysForUnknownWifi
    }
}
