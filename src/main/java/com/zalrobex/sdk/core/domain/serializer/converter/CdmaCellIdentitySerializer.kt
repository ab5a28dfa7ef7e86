/*
 * Converts a CDMA cell identity to and from a Gson JsonObject, using Int.MAX_VALUE to mark an
 * unknown numeric value. serialize always writes source, but writes the other fields only when
 * basestationId is known. JsonCdmaCellIdentity turns every absent numeric key back into
 * Int.MAX_VALUE and every absent name into null. So an identity with an unknown base station
 * round-trips as source alone, with all other fields read back as unknown.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CdmaCellIdentity
import com.zalrobex.weplansdk.CellIdentitySource
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class CdmaCellIdentitySerializer : ItemSerializer<CdmaCellIdentity> {

    override fun serialize(
        src: CdmaCellIdentity,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement = JsonObject().apply {
        addProperty("source", src.source.value)
        // Int.MAX_VALUE marks an unknown base station; identity fields are skipped then
        if (src.basestationId < Int.MAX_VALUE) {
            addProperty("basestationId", src.basestationId)
            // Once the base station is known, latitude, longitude, networkId and systemId are
            // written even if one holds Int.MAX_VALUE. Reading returns that same value, so the
            // round trip is unchanged.
            addProperty("latitude", src.latitude)
            addProperty("longitude", src.longitude)
            addProperty("networkId", src.networkId)
            addProperty("systemId", src.systemId)
            // Names are added only when non-null, and the has checks in JsonCdmaCellIdentity read
            // an absent name back as null.
            src.operatorNameShort?.let { addProperty("operatorNameShort", it) }
            src.operatorNameLong?.let { addProperty("operatorNameLong", it) }
        }
    }

    /**
     * A non-object element fails the cast below with ClassCastException.
     */
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CdmaCellIdentity = JsonCdmaCellIdentity(json as JsonObject)

    class JsonCdmaCellIdentity(jsonObject: JsonObject) : CdmaCellIdentity {
        // A missing source key reads as CellIdentitySource.Unknown, so source is never null even
        // for JSON written elsewhere.
        override val source: CellIdentitySource =
            jsonObject["source"]?.let { CellIdentitySource.fromValue(it.asInt) }
                ?: CellIdentitySource.Unknown
        override val basestationId: Int =
            if (jsonObject.has("basestationId")) jsonObject["basestationId"].asInt else Int.MAX_VALUE
        override val longitude: Int =
            if (jsonObject.has("longitude")) jsonObject["longitude"].asInt else Int.MAX_VALUE
        override val latitude: Int =
            if (jsonObject.has("latitude")) jsonObject["latitude"].asInt else Int.MAX_VALUE
        override val networkId: Int =
            if (jsonObject.has("networkId")) jsonObject["networkId"].asInt else Int.MAX_VALUE
        override val systemId =
            if (jsonObject.has("systemId")) jsonObject["systemId"].asInt else Int.MAX_VALUE
        override val operatorNameShort: String? =
            if (jsonObject.has("operatorNameShort")) jsonObject["operatorNameShort"].asString else null
        override val operatorNameLong: String? =
            if (jsonObject.has("operatorNameLong")) jsonObject["operatorNameLong"].asString else null
    }
}
