/*
 * Converts link properties to and from a JSON object with Gson. On the way out, the interface
 * name, domains and MTU become primitive fields, and the two address lists become JSON string
 * arrays. On the way in, the object is wrapped in a private read-only implementation. Both
 * directions share one companion Gson and one List<String> type token, so lists are written and
 * read the same way. Each key missing on read falls back to the matching LinkPropertiesDefaults
 * value.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.DataConnectivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class DataConnectivityLinkPropertiesSerializer : ItemSerializer<DataConnectivity.LinkProperties> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DataConnectivity.LinkProperties? {
        // A null element yields null, and any element that is not a JSON object makes the cast
        // throw ClassCastException.
        return json?.let { jsonObject ->
            JsonLinkProperties(jsonObject as JsonObject)
        }
    }

    override fun serialize(
        src: DataConnectivity.LinkProperties?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let { dataConnectivityLinkProperties ->
            JsonObject().apply {
                addProperty("interfaceName", dataConnectivityLinkProperties.interfaceName)
                // Passing the captured List<String> type rather than the runtime class keeps the
                // element type, so the list is written as a plain array of strings.
                add("linkAddressList", gson.toJsonTree(dataConnectivityLinkProperties.linkAddressList, stringListType))
                add("dnsAddressList", gson.toJsonTree(dataConnectivityLinkProperties.dnsAddressList, stringListType))
                addProperty("domains", dataConnectivityLinkProperties.domains)
                addProperty("mtu", dataConnectivityLinkProperties.mtu)
            }
        }
    }

    /**
     * Every property is read once, at construction, so later changes to the source JsonObject are
     * not seen.
     */
    private class JsonLinkProperties(json: JsonObject): DataConnectivity.LinkProperties {
        override val interfaceName: String = json["interfaceName"]?.asString ?: DataConnectivity.LinkProperties.LinkPropertiesDefaults.interfaceName
        override val linkAddressList: List<String> = json["linkAddressList"]?.asJsonArray?.let { gson.fromJson(it, stringListType) } ?: DataConnectivity.LinkProperties.LinkPropertiesDefaults.linkAddressList
        override val dnsAddressList: List<String> = json["dnsAddressList"]?.asJsonArray?.let { gson.fromJson(it, stringListType) } ?: DataConnectivity.LinkProperties.LinkPropertiesDefaults.dnsAddressList
        override val domains: String = json["domains"]?.asString ?: DataConnectivity.LinkProperties.LinkPropertiesDefaults.domains
        override val mtu: Int = json["mtu"]?.asInt ?: DataConnectivity.LinkProperties.LinkPropertiesDefaults.mtu
    }

    private companion object {
        /**
         * The anonymous TypeToken subclass keeps the generic argument that erasure would drop from
         * List::class.java.
         */
        val stringListType: Type = object : TypeToken<List<String>>() {}.type
        val gson: Gson = GsonBuilder()
            .create()
    }
}
