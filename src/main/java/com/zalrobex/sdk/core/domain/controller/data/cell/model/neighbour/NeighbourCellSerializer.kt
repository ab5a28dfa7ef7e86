/*
 * Converts neighbour cells to and from JSON. Writing picks a fixed set of keys for each radio
 * technology in identityJson and signalJson. Reading first resolves the cell type from "type",
 * then hands the identity and signal objects to cellGson, which knows the identity and signal
 * classes of every known type. The string methods go through an instance Gson that has this same
 * object registered as the adapter for the NeighbourCell hierarchy, so they end up in serialize
 * and deserialize.
 */
package com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellIdentityData
import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.GsmCellIdentityData
import com.zalrobex.weplansdk.GsmSignalStrengthData
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LteCellIdentityData
import com.zalrobex.weplansdk.LteSignalStrengthData
import com.zalrobex.weplansdk.NrCellIdentityData
import com.zalrobex.weplansdk.NrSignalStrengthData
import com.zalrobex.weplansdk.SignalStrengthData
import com.zalrobex.weplansdk.WcdmaCellIdentityData
import com.zalrobex.weplansdk.WcdmaSignalStrengthData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Writes a neighbour cell as SecondaryCellSerializer writes a secondary cell: its "type", its "identity" and an
 * optional "signalStrength". Identity and signal are read back through the cell serializers of that type, which
 * use the same keys. A cell without identity (UnknownCell) reads back as UnknownCell.
 */
class NeighbourCellSerializer : ItemSerializer<NeighbourCell<*, *>>, CellSerializer<NeighbourCell<*, *>> {

    companion object {
        /**
         * Built once for all instances, on first read. It covers every CellType except UNKNOWN,
         * taking both the identity class and the signal class of each.
         */
        private val cellGson: Gson by lazy {
            GsonFactory.create(CellType.values().filter { it != CellType.UNKNOWN }.flatMap { listOf(it.cellClasses.identityClazz, it.cellClasses.signalClazz) })
        }

        /**
         * Keys are added in the order given. A repeated key would replace the earlier value.
         */
        private fun json(vararg values: Pair<String, Int>) = JsonObject().apply { values.forEach { (key, value) -> addProperty(key, value) } }

        /**
         * Example: an LTE identity with pci 12 and earfcn 1300 gives {"pci":12,"earfcn":1300}. Any
         * other identity class gives null, so no "identity" key is written and the cell reads back
         * as UnknownCell.
         */
        private fun identityJson(identity: CellIdentityData): JsonObject? = when (identity) {
            is NrCellIdentityData -> json("nrArfcn" to identity.nrArfcn, "pci" to identity.pci)
            is LteCellIdentityData -> json("pci" to identity.pci, "earfcn" to identity.earfcn)
            is WcdmaCellIdentityData -> json("psc" to identity.psc, "uarfcn" to identity.uarfcn)
            is GsmCellIdentityData -> json("bsic" to identity.bsic, "arfcn" to identity.arfcn)
            else -> null
        }

        /**
         * A signal of any other class gives null, and "signalStrength" is then left out.
         */
        private fun signalJson(signal: SignalStrengthData): JsonObject? = when (signal) {
            is NrSignalStrengthData -> json("ssRsrp" to signal.ssRsrp, "ssRsrq" to signal.ssRsrq, "ssSinr" to signal.ssSinr)
            is LteSignalStrengthData -> json("rssi" to signal.rssi, "rsrp" to signal.rsrp, "rsrq" to signal.rsrq)
            is WcdmaSignalStrengthData -> json("dbm" to signal.dbm)
            // The GSM signal reads its rssi from "dbm"
            is GsmSignalStrengthData -> json("dbm" to signal.rssi)
            else -> null
        }
    }

    /**
     * Lazy because it registers this, and registering by type hierarchy makes subclasses of
     * NeighbourCell use this adapter too.
     */
    private val gson: Gson by lazy { GsonBuilder().registerTypeHierarchyAdapter(NeighbourCell::class.java, this).create() }

    override fun serialize(src: NeighbourCell<*, *>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        if (src == null) return null
        return JsonObject().apply {
            // The numeric type value is what deserialize passes to CellType.fromValue.
            addProperty("type", src.getNetworkType().value)
            identityJson(src.identity)?.let { add("identity", it) }
            // The key is written only when there is a signal and its class is one of the four
            // handled.
            src.signal?.let { signalJson(it) }?.let { add("signalStrength", it) }
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NeighbourCell<*, *>? {
        if (json == null) return null
        json as JsonObject
        // The type is read first because it picks the classes used for the identity and the
        // signal.
        val cellType = CellType.fromValue(json["type"].asInt)
        // Without an identity object the result is UnknownCell, whatever the type or signal say.
        val jsonIdentity = json["identity"]?.asJsonObject ?: return NeighbourCell.UnknownCell
        val identity: CellIdentityData = cellGson.fromJson(jsonIdentity, cellType.cellClasses.identityClazz)
        // The signal is optional. A missing key gives a null signal.
        val signal: SignalStrengthData? = json["signalStrength"]?.asJsonObject?.let { cellGson.fromJson(it, cellType.cellClasses.signalClazz) }
        return NeighbourCell.create(identity, signal)
    }

    /**
     * Goes through gson, which calls back into deserialize above.
     */
    override fun deserialize(json: String): NeighbourCell<*, *>? = gson.fromJson(json, NeighbourCell::class.java)

    override fun serialize(data: NeighbourCell<*, *>): String = gson.toJson(data, NeighbourCell::class.java)

    /**
     * The token's type sets the element type. Because NeighbourCell is registered by hierarchy,
     * each element goes through deserialize.
     */
    override fun deserializeList(json: String, typeToken: TypeToken<List<NeighbourCell<*, *>>>): List<NeighbourCell<*, *>> = gson.fromJson(json, typeToken.type)

    override fun serializeList(list: List<NeighbourCell<*, *>>, typeToken: TypeToken<List<NeighbourCell<*, *>>>): String = gson.toJson(list, typeToken.type)
}
