/*
 * Converts connectivity info to and from a JSON object. Writing stores the transport as its
 * integer value under "transport". It then delegates the nested "capabilities" object to a lazily
 * built Gson instance from GsonFactory. Reading builds ConnectivityInfo from the object. A missing
 * transport becomes Unknown, and missing capabilities become the shared Default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ConnectivityTransport
import com.zalrobex.weplansdk.DataConnectivityInfo
import com.zalrobex.weplansdk.DataConnectivityInfo.DataConnectivityCapabilities
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class DataConnectivityInfoSerializer : ItemSerializer<DataConnectivityInfo> {

    companion object {
        private val gsonLazy = lazy {
            // The same Gson instance writes and reads the nested capabilities, so both directions
            // use one configuration.
            GsonFactory.create(listOf(DataConnectivityCapabilities::class.java))
        }

        private val gson get() = gsonLazy.value
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DataConnectivityInfo? {
        // The cast throws if the element is not a JSON object.
        return json?.let { ConnectivityInfo(it as JsonObject) }
    }

    override fun serialize(
        src: DataConnectivityInfo?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("transport", it.transport.value)
                // The declared interface type is passed so that Gson selects its conversion for
                // DataConnectivityCapabilities.
                add("capabilities", gson.toJsonTree(it.capabilities, DataConnectivityCapabilities::class.java))
            }
        }
    }

    class ConnectivityInfo(json: JsonObject) : DataConnectivityInfo {

        /**
         * An absent transport key skips fromValue and yields ConnectivityTransport.Unknown.
         */
        override val transport: ConnectivityTransport =
            json.get("transport")?.asInt?.let {
                ConnectivityTransport.fromValue(it)
            } ?: ConnectivityTransport.Unknown

        override val capabilities: DataConnectivityCapabilities =
            if (json.has("capabilities")) {
                gson.fromJson(json.get("capabilities"), DataConnectivityCapabilities::class.java)
            } else {
                DataConnectivityCapabilities.Default
            }
    }
}
