/*
 * Converts LTE signal-strength readings to and from Gson JSON. Serialization starts from the JSON
 * object built by CellSignalStrengthSerializer for the shared fields, then adds the LTE-specific
 * fields and skips any that equal Int.MAX_VALUE. Deserialization wraps the JSON object in
 * LteCellSignalStrength, which reads each field when it is first used and falls back to a default
 * when the key is missing.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellSignalStrengthSource
import com.zalrobex.weplansdk.LteSignalStrength
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class LteCellSignalStrengthSerializer: ItemSerializer<LteSignalStrength> {

    class LteCellSignalStrength(json: JsonObject): LteSignalStrength {

        /**
         * Source is read eagerly at construction, unlike the lazy fields below; an absent key
         * gives Unknown.
         */
        override val source = json.get("source")?.asInt?.let {
            CellSignalStrengthSource.fromValue(it)
        } ?: CellSignalStrengthSource.Unknown
        /**
         * Each lazy field is parsed on first access, so a value that cannot be read as an int
         * fails then, not inside deserialize.
         */
        override val timingAdvance by lazy { json.get("timingAdvance")?.asInt ?: Int.MAX_VALUE }
        override val signalStrength by lazy { json.get("signalStrength")?.asInt ?: Int.MAX_VALUE }
        override val rsrp by lazy { json.get("rsrp")?.asInt ?: Int.MAX_VALUE }
        override val rsrq by lazy { json.get("rsrq")?.asInt ?: Int.MAX_VALUE }
        override val rssnr by lazy { json.get("rssnr")?.asInt ?: Int.MAX_VALUE }
        override val cqi by lazy { json.get("cqi")?.asInt ?: Int.MAX_VALUE }
        override val dbm by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.dbmKey)?.asInt ?: Int.MAX_VALUE }
        /**
         * asuLevel falls back to 99 and level to 0 rather than Int.MAX_VALUE.
         */
        override val asuLevel by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.asuLevelKey)?.asInt ?: 99 }
        private val level by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.levelKey)?.asInt ?: 0 }
        override val rssi by lazy { json.get("rssi")?.asInt ?: Int.MAX_VALUE }
    }

    override fun serialize(src: LteSignalStrength, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // The cast requires the base serializer to return a JsonObject. Fields left out here
        // because they hold Int.MAX_VALUE read back as Int.MAX_VALUE, so a round trip keeps them
        // unavailable.
        return (CellSignalStrengthSerializer().serialize(src, typeOfSrc, context) as JsonObject)
            .apply {
                addIfValid("signalStrength", src.signalStrength)
                addIfValid("rsrp", src.rsrp)
                addIfValid("rsrq", src.rsrq)
                addIfValid("rssnr", src.rssnr)
                addIfValid("cqi", src.cqi)
                addIfValid("timingAdvance", src.timingAdvance)
                addIfValid("rssi", src.rssi)
            }
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LteSignalStrength {
        // Input that is not a JSON object fails this cast with a ClassCastException.
        return LteCellSignalStrength(json as JsonObject)
    }

    // Int.MAX_VALUE marks a value that is not available
    private fun JsonObject.addIfValid(name: String, value: Int) {
        if (value != Int.MAX_VALUE) {
            this.addProperty(name, value)
        }
    }

}
