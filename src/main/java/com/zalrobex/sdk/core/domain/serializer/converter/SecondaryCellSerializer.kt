/*
 * Converts a secondary cell, an identity plus an optional signal strength, to and from JSON for
 * NR, LTE, WCDMA and GSM cells. The numeric "type" key selects the concrete identity and signal
 * classes, which are parsed and written through a shared Gson built by GsonFactory for those
 * classes. Cells of other types keep only their type when serialized and come back as null when
 * deserialized.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellIdentityData
import com.zalrobex.weplansdk.SignalStrengthData
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SecondaryCellSerializer: ItemSerializer<SecondaryCell<CellIdentityData, SignalStrengthData>> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SecondaryCell<CellIdentityData, SignalStrengthData>? {
        if (json == null) return null
        json as JsonObject

        // "type" is required, and a missing key makes asInt throw before the support check runs.
        val cellType = CellType.fromValue(json["type"].asInt)
        if(!isSupportedType(cellType)) return null

        // A supported cell with no identity object also yields null rather than a partial cell.
        val jsonIdentity = json["identity"]?.asJsonObject ?: return null
        // The concrete identity and signal classes come from the cell type's cellClasses, because
        // the JSON carries only the numeric "type".
        val identity: CellIdentityData? = getGson().fromJson(jsonIdentity,
            cellType.cellClasses.identityClazz
        )

        // The signal is optional: a missing key leaves signal null, and the cell is created
        // without one.
        val signal: SignalStrengthData? = json["signalStrength"].let { jsonElement ->
            jsonElement?.asJsonObject?.let { jsonObject ->
                getGson().fromJson(jsonObject,
                    cellType.cellClasses.signalClazz
                )
            }
        }

        return SecondaryCell.Factory.create(identity as CellIdentityData, signal)
    }

    /**
     * Only the identity class is looked up here, even though the list also holds the signal
     * classes.
     */
    private fun isSupportedType(cellType: CellType): Boolean {
        return supportedClasses.contains(cellType.cellClasses.identityClazz)
    }

    override fun serialize(
        src: SecondaryCell<CellIdentityData, SignalStrengthData>?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if(src == null) return null

        val jsonObject = JsonObject()
        jsonObject.addProperty("type", src.cellType.value)

        if(!isSupportedType(src.cellType)) return jsonObject

        // Identity and signal are each written with the class they report through clazz, so the
        // class that the deserializer picks from "type" can read them back.
        jsonObject.add("identity", getGson().toJsonTree(src.identity, src.identity.clazz))

        src.signal?.let { signalStrengthData ->
            jsonObject.add("signalStrength", getGson().toJsonTree(signalStrengthData, signalStrengthData.clazz))
        }

        return jsonObject
    }

    companion object {
        private val supportedClasses = listOf(
            CellType.NR.cellClasses.identityClazz,
            CellType.NR.cellClasses.signalClazz,

            CellType.LTE.cellClasses.identityClazz,
            CellType.LTE.cellClasses.signalClazz,

            CellType.WCDMA.cellClasses.identityClazz,
            CellType.WCDMA.cellClasses.signalClazz,

            CellType.GSM.cellClasses.identityClazz,
            CellType.GSM.cellClasses.signalClazz
        )
        /**
         * Shared by all instances through the companion and created on first use. The default lazy
         * mode synchronizes that first creation.
         */
        private val gsonLazy = lazy {
            GsonFactory.create(
                classes = supportedClasses
            )
        }

        private fun getGson(): Gson {
            return gsonLazy.value
        }
    }
}
