/*
 * Converts connectivity capability data to and from a JSON object with Gson. Writing stores the
 * two link bandwidths and the capabilities as a list of their integer values. Reading wraps the
 * object in ConnectivityCapabilities, which reads each property once as it is built and uses the
 * shared Default for missing bandwidths. One companion Gson instance and list type serve both
 * directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.Capability
import com.zalrobex.weplansdk.DataConnectivityInfo.DataConnectivityCapabilities
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class DataConnectivityCapabilitiesSerializer : ItemSerializer<DataConnectivityCapabilities> {

    companion object {
        /**
         * The Gson instance is built lazily on first access and then shared by every serializer
         * instance and every ConnectivityCapabilities.
         */
        private val gsonLazy = lazy {
            GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        }

        private val gson get() = gsonLazy.value
        /**
         * The TypeToken keeps the List<Int> element type, so Gson reads and writes the list as
         * integers.
         */
        private val listType = object : TypeToken<List<Int>>() {}.type
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DataConnectivityCapabilities? {
        // The cast throws if the element is not a JSON object.
        return json?.let { ConnectivityCapabilities(it as JsonObject) }
    }

    override fun serialize(
        src: DataConnectivityCapabilities?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("linkDownstreamBandwidth", it.downstreamBandwidth)
                addProperty("linkUpstreamBandwidth", it.upstreamBandwidth)
                // Only each capability's value is stored, so reading rebuilds capabilities through
                // Capability.fromValue.
                add("capabilityList",
                    gson.toJsonTree(it.capabilities.map {
                        it.value
                    }, listType))
            }
        }
    }

    class ConnectivityCapabilities(json: JsonObject) : DataConnectivityCapabilities {

        /**
         * An absent key falls back to the Default bandwidth instead of failing.
         */
        override val downstreamBandwidth: Int =
            json.get("linkDownstreamBandwidth")?.asInt ?: DataConnectivityCapabilities.Default.downstreamBandwidth

        override val upstreamBandwidth: Int =
            json.get("linkUpstreamBandwidth")?.asInt ?: DataConnectivityCapabilities.Default.upstreamBandwidth

        override val capabilities: List<Capability> =
            if (json.has("capabilityList")) {
                (gson.fromJson<List<Int>>(json.getAsJsonArray("capabilityList"), listType) as List<Int>).map {
                    Capability.fromValue(it)
                }
            } else {
                emptyList()
            }
    }
}
