/*
 * Converts a Wi-Fi scan snapshot to and from JSON and hands the nested Wi-Fi, scan-entry and
 * location objects to their own converters through a private Gson instance. Serialization flattens
 * the date into a timestamp and timezone pair and leaves out null Wi-Fi data and location.
 * Deserialization reads those two back only when their keys are present. The SIM connection status
 * is never written, so a deserialized snapshot always reports Unknown for it.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.ScanWifiSnapshot
import com.zalrobex.weplansdk.SimConnectionStatus
import com.zalrobex.weplansdk.WifiData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class ScanWifiSnapshotSerializer: ItemSerializer<ScanWifiSnapshot> {

    /**
     * Built on first use and kept per converter instance. Reflection handles only fields marked
     * with Expose, while the three hierarchy adapters take over for any subtype of their
     * registered types.
     */
    private val gsonLazy = lazy {
        GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeHierarchyAdapter(
                WifiData::class.java,
                WifiDataSerializer()
            )
            .registerTypeHierarchyAdapter(
                ScanWifiData::class.java,
                ScanWifiSerializer()
            )
            .registerTypeHierarchyAdapter(
                LocationReadable::class.java,
                LocationSerializer()
            )
            .create()
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ScanWifiSnapshot {
        json as JsonObject
        val gson = gsonLazy.value
        return DeserializedScanWifiSnapshot(json, gson)
    }

    override fun serialize(
        src: ScanWifiSnapshot?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonObject = JsonObject()
        // A null source still produces an empty JSON object rather than null.
        src?.let {
            // The millisecond timestamp and the timezone both come from the local form of the
            // date. The deserializer needs both keys and throws if either is missing.
            val date = src.date.toLocalDate()
            jsonObject.addProperty("timestamp",date.millis)
            jsonObject.addProperty("timezone",date.timezone)
            // The key is wifiScanList while the property is scanWifiList, and the deserializer
            // reads the same key. The anonymous TypeToken keeps the List element type, so each
            // entry goes through the ScanWifiData adapter.
            jsonObject.add("wifiScanList",gsonLazy.value.toJsonTree(src.scanWifiList, object : TypeToken<List<ScanWifiData>>() {}.type))
            src.wifiData?.let {
                jsonObject.add("wifiData",gsonLazy.value.toJsonTree(it, WifiData::class.java))
            }
            src.location?.let {
                jsonObject.add("location",gsonLazy.value.toJsonTree(it, LocationReadable::class.java))
            }
            jsonObject.addProperty("mobilityStatus",src.mobilityStatus.value)
            jsonObject.addProperty("totalWifiCount",src.totalWifiCount)
        }
        return jsonObject
    }

    internal class DeserializedScanWifiSnapshot(json: JsonObject, gson: Gson): ScanWifiSnapshot{
        override val date: WeplanDate = WeplanDate(json["timestamp"].asLong, json["timezone"].asString)
        override val wifiData: WifiData? = if(json.has("wifiData")){ gson.fromJson(json.getAsJsonObject("wifiData"), WifiData::class.java) } else { null }
        override val location: LocationReadable? = if(json.has("location")){ gson.fromJson(json.getAsJsonObject("location"), LocationReadable::class.java) } else { null }
        override val scanWifiList: List<ScanWifiData> = gson.fromJson(json.getAsJsonArray("wifiScanList"), object : TypeToken<List<ScanWifiData>>() {}.type)
        override val mobilityStatus: MobilityStatus = if(json.has("mobilityStatus")){ MobilityStatus.fromString(json["mobilityStatus"].asString) } else { MobilityStatus.UNKNOWN }
        /**
         * Property initializers run in declaration order, so scanWifiList is already filled here.
         * When no stored count exists, a list of 5 entries gives a count of 5.
         */
        override val totalWifiCount: Int = if(json.has("totalWifiCount")){ json["totalWifiCount"].asInt } else { scanWifiList.size }
        override val simConnectionStatus: SimConnectionStatus
            get() = SimConnectionStatus.Unknown
    }

}
