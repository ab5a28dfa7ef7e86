/*
 * Converts WCDMA signal strength to and from a Gson JSON object holding a single dbm key.
 * Deserializing wraps the object in a view that reads dbm lazily on first access. Serializing
 * writes the value back under the same key, so the field name stays the same across a round trip.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.WcdmaSignalStrengthData
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SecondaryWcdmaCellSignalSerializer: ItemSerializer<WcdmaSignalStrengthData> {

    // A missing value falls back to Int.MAX_VALUE
    class DeserializedWcdmaCellSignal(json: JsonObject): WcdmaSignalStrengthData {
        override val dbm: Int by lazy { json.get("dbm")?.asInt ?: Int.MAX_VALUE }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): WcdmaSignalStrengthData? {

        return json?.let { DeserializedWcdmaCellSignal(it as JsonObject) }
    }

    override fun serialize(
        src: WcdmaSignalStrengthData?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        // A null source yields a null element rather than an empty object.
        if (src == null) return null

        return JsonObject().apply {
            addProperty("dbm", src.dbm)
        }
    }
}
