/*
 * Converts NrCellIdentity to and from a JSON object. serialize writes the scalar identifiers, the
 * band list and the operator names, skipping empty bands and null names. JsonNrCellIdentity reads
 * the same keys back when it is built, substituting MAX_VALUE sentinels or Unknown for missing
 * fields. Band lists go through a shared Gson instance and a List<Int> type token, both held in
 * the companion object.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellIdentitySource
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NrBand
import com.zalrobex.weplansdk.NrCellIdentity
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * Serialize and Deserialize [NrCellIdentity] objects given a json representation of the entity
 */
class NrCellIdentitySerializer : ItemSerializer<NrCellIdentity> {

    companion object {
        /**
         * Captures the generic List<Int> type, which erasure would otherwise lose, so Gson can
         * convert the band array in both directions.
         */
        private val intListType: Type = object : TypeToken<List<Int>>() {}.type
        private val gson: Gson by lazy {
            GsonFactory.create(emptyList())
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NrCellIdentity? {
        return json?.let {
            JsonNrCellIdentity(it as JsonObject)
        }
    }

    override fun serialize(src: NrCellIdentity?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("source", it.source.value)
                addProperty("nci", it.nci)
                // nci is also written as text, alongside the numeric form, but the reader uses
                // only the numeric nci key.
                addProperty("nciString", it.nci.toString())
                addProperty("mcc", it.mcc)
                addProperty("mnc", it.mnc)
                addProperty("nrArfcn", it.nrArfcn)
                addProperty("pci", it.pci)
                addProperty("tac", it.tac)

                val bandList = it.bands
                // An empty list is left out entirely; the reader turns an absent bands key back
                // into an empty list, so the round-trip keeps the value.
                if (bandList.isNotEmpty()) {
                    add("bands", gson.toJsonTree(bandList, intListType))
                }

                it.operatorNameShort?.also { shortOperator ->
                    addProperty("operatorNameShort", shortOperator)
                }

                it.operatorNameLong?.also { longOperator ->
                    addProperty("operatorNameLong", longOperator)
                }
            }
        }
    }

    class JsonNrCellIdentity(json: JsonObject) : NrCellIdentity {

        override val source: CellIdentitySource = json["source"]?.let {
            CellIdentitySource.fromValue(it.asInt)
        } ?: CellIdentitySource.Unknown
        /**
         * Missing numeric identifiers become Int.MAX_VALUE or Long.MAX_VALUE rather than 0, so an
         * absent field can be told apart from a real zero.
         */
        override val mcc: Int = json["mcc"]?.asInt ?: Int.MAX_VALUE
        override val mnc: Int = json["mnc"]?.asInt ?: Int.MAX_VALUE
        override val nci: Long = json["nci"]?.asLong ?: Long.MAX_VALUE
        override val nrArfcn: Int = json["nrArfcn"]?.asInt ?: Int.MAX_VALUE
        override val pci: Int = json["pci"]?.asInt ?: Int.MAX_VALUE
        override val tac: Int = json["tac"]?.asInt ?: Int.MAX_VALUE
        override val operatorNameShort: String? = json["operatorNameShort"]?.asString
        override val operatorNameLong: String? = json["operatorNameLong"]?.asString
        override val bands: List<Int> = if (json.has("bands")) {
            gson.fromJson(json.getAsJsonArray("bands"), intListType)
        } else { emptyList() }

        private val bandsLazy: Lazy<List<NrBand>> = lazy {
            bands.map { NrBand.fromValue(it) }.filterNot { it == NrBand.BAND_UNKNOWN }
        }
    }
}
