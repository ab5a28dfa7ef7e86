/*
 * Converts WCDMA cell identity data to and from a Gson JSON object with the keys psc and uarfcn.
 * Deserializing wraps the object in a view that reads each field lazily on first access, so a
 * missing key matters only when that property is read. Serializing writes both values back under
 * the same keys.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.WcdmaCellIdentityData
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SecondaryWcdmaCellIdentitySerializer: ItemSerializer<WcdmaCellIdentityData> {

    // Missing values fall back to Int.MAX_VALUE
    class DeserializedWcdmaCellIdentity(json: JsonObject): WcdmaCellIdentityData {
        override val psc: Int by lazy { json.get("psc")?.asInt ?: Int.MAX_VALUE }
        override val uarfcn: Int by lazy { json.get("uarfcn")?.asInt ?: Int.MAX_VALUE }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): WcdmaCellIdentityData? {

        // A null element yields null, and a non-object element fails the cast with
        // ClassCastException.
        return json?.let { DeserializedWcdmaCellIdentity(it as JsonObject) }
    }

    override fun serialize(
        src: WcdmaCellIdentityData?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        if (src == null) return null

        return JsonObject().apply {
            addProperty("psc", src.psc)
            addProperty("uarfcn", src.uarfcn)
        }
    }
}
