/*
 * Converts WCDMA cell identities to and from Gson JSON objects. serialize writes a sparse object
 * that leaves out absent fields. deserialize wraps the object in the nested WcdmaCellIdentity,
 * which reads every key once at construction and fills any gap with a default. A value left out on
 * the way out therefore comes back as Int.MAX_VALUE or null.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.weplansdk.CellIdentitySource
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class WcdmaCellIdentitySerializer : ItemSerializer<com.zalrobex.weplansdk.WcdmaCellIdentity> {

    // Missing numeric values are stored as Int.MAX_VALUE
    class WcdmaCellIdentity(jsonObject: JsonObject) : com.zalrobex.weplansdk.WcdmaCellIdentity {

        /**
         * A missing source key gives CellIdentitySource.Unknown without calling fromValue.
         */
        override val source: CellIdentitySource = jsonObject.get("source")?.asInt?.let { CellIdentitySource.fromValue(it) } ?: CellIdentitySource.Unknown
        override val cid: Int = jsonObject.get("cid")?.asInt ?: Int.MAX_VALUE
        override val lac: Int = jsonObject.get("lac")?.asInt ?: Int.MAX_VALUE
        override val mcc: Int = jsonObject.get("mcc")?.asInt ?: Int.MAX_VALUE
        override val mnc: Int = jsonObject.get("mnc")?.asInt ?: Int.MAX_VALUE
        override val psc: Int = jsonObject.get("psc")?.asInt ?: Int.MAX_VALUE
        override val uarfcn: Int = jsonObject.get("uarfcn")?.asInt ?: Int.MAX_VALUE
        /**
         * Operator names have no sentinel, so a missing key leaves them null.
         */
        override val operatorNameShort: String? = jsonObject.get("operatorNameShort")?.asString
        override val operatorNameLong: String? = jsonObject.get("operatorNameLong")?.asString
    }

    override fun serialize(src: com.zalrobex.weplansdk.WcdmaCellIdentity, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

        val jsonObject = JsonObject()
        // source, mcc and mnc are always written, even when mcc or mnc hold Int.MAX_VALUE, which
        // then reads back unchanged.
        jsonObject.addProperty("source", src.source.value)
        jsonObject.addProperty("mcc", src.mcc)
        jsonObject.addProperty("mnc", src.mnc)

        // cid controls the whole group. With cid = Int.MAX_VALUE, a valid lac of 1200 is dropped
        // too and deserializes as Int.MAX_VALUE.
        if (src.cid < Int.MAX_VALUE) {
            jsonObject.addProperty("cid", src.cid)
            jsonObject.addProperty("lac", src.lac)
            jsonObject.addProperty("psc", src.psc)
            // uarfcn is written only when OSVersionUtils.isGreaterOrEqualThanNougat() is true.
            // Otherwise it reads back as Int.MAX_VALUE.
            if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                jsonObject.addProperty("uarfcn", src.uarfcn)
            }
        }

        src.operatorNameShort?.let {
            jsonObject.addProperty("operatorNameShort", it)
        }

        src.operatorNameLong?.let {
            jsonObject.addProperty("operatorNameLong", it)
        }

        return jsonObject
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): com.zalrobex.weplansdk.WcdmaCellIdentity {
        // A JsonElement that is not a JsonObject makes this cast throw ClassCastException.
        return WcdmaCellIdentity(json as JsonObject)
    }

}
