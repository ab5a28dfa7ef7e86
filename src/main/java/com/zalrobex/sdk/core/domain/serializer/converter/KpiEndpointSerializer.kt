/*
 * Maps a KPI endpoint, a region with two endpoint strings, to a JSON object keyed by the property
 * names and back. Each missing key reads as its KpiEndpointDefaults value.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.KpiEndpoint
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class KpiEndpointSerializer : ItemSerializer<KpiEndpoint> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): KpiEndpoint? {
        // Null gives null, and an element that is not a JSON object makes the cast throw
        // ClassCastException.
        return json?.let {
            JsonKpiEndpoint(it as JsonObject)
        }
    }

    override fun serialize(
        src: KpiEndpoint?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("region", it.region)
                addProperty("endpointV1", it.endpointV1)
                addProperty("endpointV2", it.endpointV2)
            }
        }
    }

    /**
     * All three strings are read at construction, and the constructor parameter is not stored, so
     * the endpoint keeps no reference to the JSON afterwards.
     */
    private class JsonKpiEndpoint(json: JsonObject): KpiEndpoint {
        override val region: String = json["region"]?.asString ?: KpiEndpoint.KpiEndpointDefaults.region
        override val endpointV1: String = json["endpointV1"]?.asString ?: KpiEndpoint.KpiEndpointDefaults.endpointV1
        override val endpointV2: String = json["endpointV2"]?.asString ?: KpiEndpoint.KpiEndpointDefaults.endpointV2
    }
}
