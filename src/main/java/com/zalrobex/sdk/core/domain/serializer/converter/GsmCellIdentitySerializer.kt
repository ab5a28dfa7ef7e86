/*
 * Converts a GSM cell identity to and from a Gson JsonObject. serialize always writes source, mcc
 * and mnc. It writes cid and lac only when cid is below Int.MAX_VALUE, and inside that branch adds
 * arfcn and bsic only when OSVersionUtils reports Nougat or later. DeserializedGsmCellIdentity
 * reads every key eagerly at construction. It substitutes Int.MAX_VALUE for any missing numeric
 * field and null for missing operator names, so fields the writer skipped come back as
 * Int.MAX_VALUE.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.weplansdk.CellIdentitySource
import com.zalrobex.weplansdk.GsmCellIdentity
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class GsmCellIdentitySerializer : ItemSerializer<GsmCellIdentity> {

    class DeserializedGsmCellIdentity(jsonObject: JsonObject) : GsmCellIdentity {

        /**
         * A missing source key gives CellIdentitySource.Unknown; a present integer is passed to
         * CellIdentitySource.fromValue.
         */
        override val source: CellIdentitySource = jsonObject["source"]?.asInt?.run(CellIdentitySource::fromValue) ?: CellIdentitySource.Unknown

        override val cid: Int = if (jsonObject.has("cid")) {
            jsonObject["cid"].asInt
        } else {
            Int.MAX_VALUE
        }

        override val lac: Int = if (jsonObject.has("lac")) {
            jsonObject["lac"].asInt
        } else {
            Int.MAX_VALUE
        }

        override val mcc: Int = if (jsonObject.has("mcc")) {
            jsonObject["mcc"].asInt
        } else {
            Int.MAX_VALUE
        }
        override val mnc: Int = if (jsonObject.has("mnc")) {
            jsonObject["mnc"].asInt
        } else {
            Int.MAX_VALUE
        }
        override val arfcn: Int = if (jsonObject.has("arfcn")) {
            jsonObject["arfcn"].asInt
        } else {
            Int.MAX_VALUE
        }

        override val bsic: Int = if (jsonObject.has("bsic")) {
            jsonObject["bsic"].asInt
        } else {
            Int.MAX_VALUE
        }

        override val operatorNameShort: String? = if (jsonObject.has("operatorNameShort")) {
            jsonObject["operatorNameShort"].asString
        } else {
            null
        }

        override val operatorNameLong: String? = if (jsonObject.has("operatorNameLong")) {
            jsonObject["operatorNameLong"].asString
        } else {
            null
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): GsmCellIdentity {
        // Throws ClassCastException when json is not a JSON object.
        return DeserializedGsmCellIdentity(jsonObject = json as JsonObject)
    }

    override fun serialize(
        src: GsmCellIdentity,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonObject().apply {
            addProperty("source", src.source.value)
            addProperty("mcc", src.mcc)
            addProperty("mnc", src.mnc)
            // For example, a cell with cid Int.MAX_VALUE serializes as only source, mcc, mnc and
            // any operator names, and reading that back yields Int.MAX_VALUE for cid, lac, arfcn
            // and bsic. lac is written whenever cid passes this check, even if lac itself is
            // Int.MAX_VALUE.
            if (src.cid < Int.MAX_VALUE) {
                addProperty("cid", src.cid)
                addProperty("lac", src.lac)
                if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                    addProperty("arfcn", src.arfcn)
                    addProperty("bsic", src.bsic)
                }
            }
            // Null operator names are left out rather than written as JSON null, which matches the
            // reader's has() checks.
            src.operatorNameShort?.run {
                addProperty("operatorNameShort", this)
            }
            src.operatorNameLong?.run {
                addProperty("operatorNameLong", this)
            }
        }
    }
}
