/*
 * Converts NrInfo's three availability flags to and from a flat JSON object of booleans. serialize
 * writes one property per flag from the interface getters. deserialize wraps the object in
 * JsonNrInfo, which reads all three flags once at construction and falls back to NrInfo.Defaults
 * for any missing key, so partial JSON still yields a complete NrInfo.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.NrInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class NrInfoSerializer : ItemSerializer<NrInfo> {

    override fun serialize(
        src: NrInfo?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        return src?.let { s ->
            JsonObject().apply {
                addProperty("nrAvailable", s.isNrAvailable())
                addProperty("enDcAvailable", s.isEnDcAvailable())
                addProperty("dcNrRestricted", s.isDcNrRestricted())
            }
        }

    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NrInfo? {
        // A null element gives null; a non-null element that is not a JSON object fails the cast.
        return json?.let {
            JsonNrInfo(it as JsonObject)
        }
    }

    class JsonNrInfo(
        json: JsonObject
    ) : NrInfo {

        private val nrAvailable = json.get("nrAvailable")?.asBoolean ?: NrInfo.Defaults.isNrAvailable()
        private val enDcAvailable = json.get("enDcAvailable")?.asBoolean ?: NrInfo.Defaults.isEnDcAvailable()
        private val dcNrRestricted = json.get("dcNrRestricted")?.asBoolean ?: NrInfo.Defaults.isDcNrRestricted()

        override fun isNrAvailable(): Boolean = nrAvailable

        override fun isDcNrRestricted(): Boolean = dcNrRestricted

        override fun isEnDcAvailable(): Boolean = enDcAvailable
    }

    companion object
}
