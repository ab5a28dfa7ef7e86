/*
 * Converts an LTE cell identity to and from JSON, using Int.MAX_VALUE as the marker for a missing
 * number. serialize always writes source, mcc and mnc. It adds the cell-level numbers and bands
 * only when ci is below that marker, and adds earfcn and bandwidth only when OSVersionUtils
 * reports Nougat or later and Pie or later. JsonCellIdentity reverses this, turning each missing
 * key back into Int.MAX_VALUE, null or an empty list. A lazily built Gson held in the companion
 * converts the bands list.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.weplansdk.CellIdentitySource
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LteCellIdentity
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class LteCellIdentitySerializer : ItemSerializer<LteCellIdentity> {

    companion object {
        /**
         * The TypeToken keeps the List<Int> element type, which a plain class literal would lose
         * to erasure.
         */
        private val intListType: Type = object : TypeToken<List<Int>>() {}.type
        /**
         * Created on the first bands conversion and then shared by every instance through the
         * companion.
         */
        private val gsonLazy: Lazy<Gson> = lazy { GsonFactory.create(emptyList()) }

        private val gson: Gson
            get() = gsonLazy.value
    }

    override fun serialize(
        src: LteCellIdentity?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        if (src == null) return null

        return JsonObject().apply {
            addProperty("source", src.source.value)
            addProperty("mcc", src.mcc)
            addProperty("mnc", src.mnc)

            // When ci equals Int.MAX_VALUE, pci, tac, earfcn, bandwidth and bands are skipped too.
            // For example, ci = Int.MAX_VALUE with pci = 12 reads back with pci = Int.MAX_VALUE
            // and an empty bands list.
            if (src.ci < Int.MAX_VALUE) {
                addProperty("ci", src.ci)
                addProperty("pci", src.pci)
                addProperty("tac", src.tac)

                // The version check uses the OS of the device doing the writing, so output written
                // on an older OS lacks earfcn, and it reads back as Int.MAX_VALUE.
                if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                    addProperty("earfcn", src.earfcn)
                }

                if (OSVersionUtils.isGreaterOrEqualThanPie()) {
                    addProperty("bandwidth", src.bandwidth)
                }

                // An empty list is left out entirely; deserialize turns the missing key back into
                // an empty list.
                src.bands.also {
                    if (it.isNotEmpty()) {
                        add("bands", gson.toJsonTree(it, intListType))
                    }
                }
            }

            src.operatorNameShort?.also {
                addProperty("operatorNameShort", it)
            }

            src.operatorNameLong?.also {
                addProperty("operatorNameLong", it)
            }
        }
    }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): LteCellIdentity {
        // A non-object element makes this cast throw.
        return JsonCellIdentity(json as JsonObject)
    }

    class JsonCellIdentity(
        json: JsonObject
    ) : LteCellIdentity {
        /**
         * source is stored as its int value; a missing key gives CellIdentitySource.Unknown.
         */
        override val source: CellIdentitySource =
            json["source"]?.asInt?.let { CellIdentitySource.fromValue(it) }
                ?: CellIdentitySource.Unknown

        /**
         * Each numeric field uses Int.MAX_VALUE when its key is absent, which is the same marker
         * serialize checks for ci.
         */
        override val ci: Int =
            if (json.has("ci")) {
                json["ci"].asInt
            } else {
                Int.MAX_VALUE
            }

        override val mcc: Int =
            if (json.has("mcc")) {
                json["mcc"].asInt
            } else {
                Int.MAX_VALUE
            }

        override val mnc: Int =
            if (json.has("mnc")) {
                json["mnc"].asInt
            } else {
                Int.MAX_VALUE
            }

        override val pci: Int =
            if (json.has("pci")) {
                json["pci"].asInt
            } else {
                Int.MAX_VALUE
            }

        override val tac: Int =
            if (json.has("tac")) {
                json["tac"].asInt
            } else {
                Int.MAX_VALUE
            }

        override val earfcn: Int =
            if (json.has("earfcn")) {
                json["earfcn"].asInt
            } else {
                Int.MAX_VALUE
            }

        override val bandwidth: Int =
            if (json.has("bandwidth")) {
                json["bandwidth"].asInt
            } else {
                Int.MAX_VALUE
            }

        /**
         * Absent names stay null, matching serialize, which writes them only when they are
         * non-null.
         */
        override val operatorNameShort: String? =
            if (json.has("operatorNameShort")) {
                json["operatorNameShort"].asString
            } else {
                null
            }

        override val operatorNameLong: String? =
            if (json.has("operatorNameLong")) {
                json["operatorNameLong"].asString
            } else {
                null
            }

        override val bands: List<Int> =
            if (json.has("bands")) {
                // Uses the companion Gson and TypeToken to turn the stored array back into a
                // List<Int>.
                gson.fromJson<List<Int>>(json.getAsJsonArray("bands"), intListType)
            } else {
                emptyList()
            }
    }
}
