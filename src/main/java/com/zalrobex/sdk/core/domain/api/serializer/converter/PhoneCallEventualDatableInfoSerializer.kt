/*
 * Converts phone-call KPI records to and from Gson JSON by adding call-specific fields to the base
 * KPI object built by a shared EventualDatableKpiSerializer. Serializing takes the base JsonObject
 * and appends volte, voWifi and neighbouringCells, each behind a constructor flag. Deserializing
 * lets the base serializer rebuild the common part, then wraps it in DeserializedPhoneCallInfo,
 * which reads the extra fields from the same JSON object. Neighbour lists pass through a lazily
 * built Gson that routes every NeighbourCell subtype to NeighbourCellSerializer.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour.NeighbourCell
import com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour.NeighbourCellSerializer
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.EventualDatableKpi as EventualDatableInfo
import com.zalrobex.weplansdk.CellIdentityData as NeighbourCellIdentity
import com.zalrobex.weplansdk.SignalStrengthData as NeighbourCellSignal
import com.zalrobex.weplansdk.PhoneCallEventualDatableInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

class PhoneCallEventualDatableInfoSerializer(
    private val includeVolte: Boolean = true,
    private val includeVoWifi: Boolean = true,
    private val includeNeighbours: Boolean = true
) : ItemSerializer<PhoneCallEventualDatableInfo> {

    companion object {
        /**
         * Held in the companion, so one base serializer is shared by every instance regardless of
         * its flags.
         */
        private val kpiSerializer = EventualDatableKpiSerializer()

        /**
         * Built on first use and shared by serialize and DeserializedPhoneCallInfo; the hierarchy
         * adapter makes each NeighbourCell subclass go through NeighbourCellSerializer rather than
         * reflection.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                .enableComplexMapKeySerialization()
                .registerTypeHierarchyAdapter(NeighbourCell::class.java, NeighbourCellSerializer())
                .create()
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): PhoneCallEventualDatableInfo? {
        // A null element yields null, and so does a null result from the base serializer;
        // otherwise the element must be a JsonObject for the cast below.
        return json?.let { jsonElement ->
            kpiSerializer.deserialize(jsonElement, typeOfT, context)?.let {
                DeserializedPhoneCallInfo(jsonElement as JsonObject, it)
            }
        }
    }

    override fun serialize(src: PhoneCallEventualDatableInfo?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        if (src == null) return null

        // The base result is cast to JsonObject and mutated in place, so the call fields sit
        // beside the KPI fields at the same level.
        return (kpiSerializer.serialize(src, typeOfSrc, context) as JsonObject).apply {
            // When a flag is off the key is omitted, and on reading DeserializedPhoneCallInfo
            // falls back to false or an empty list.
            if (includeVolte) {
                addProperty("volte", src.volteAvailable)
            }

            if (includeVoWifi) {
                addProperty("voWifi", src.voWifiAvailable)
            }

            if (includeNeighbours) {
                add("neighbouringCells", gson.toJsonTree(src.neighbouringCells, NeighbourCell.listTypeToken.type))
            }
        }
    }

    /**
     * All base KPI members are delegated to the already deserialized object, and the call fields
     * are read once at construction.
     */
    class DeserializedPhoneCallInfo(json: JsonObject, private val eventualDatableInfo: EventualDatableInfo): PhoneCallEventualDatableInfo, EventualDatableInfo by eventualDatableInfo {
        /**
         * A missing key reads as false, e.g. JSON written with includeVolte = false comes back
         * with volteAvailable false.
         */
        override val volteAvailable: Boolean = json.get("volte")?.asBoolean ?: false
        override val voWifiAvailable: Boolean = json.get("voWifi")?.asBoolean ?: false

        /**
         * A missing key gives an empty list; a present array is parsed with the same list type
         * token used when writing.
         */
        override val neighbouringCells: List<NeighbourCell<NeighbourCellIdentity, NeighbourCellSignal>> = json.get("neighbouringCells")?.asJsonArray?.let {
            gson.fromJson<List<NeighbourCell<NeighbourCellIdentity, NeighbourCellSignal>>>(it, NeighbourCell.listTypeToken.type)
        } ?: emptyList()
    }
}
