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

    /**
     * Reads a stored LTE strength. A missing field becomes Int.MAX_VALUE ("not available"), which
     * is also what addIfValid leaves out, so an unavailable value stays unavailable after a round
     * trip.
     */
    class LteCellSignalStrength(json: JsonObject): LteSignalStrength {

        /**
         * Read eagerly, unlike the lazy fields below. A missing source gives Unknown.
         */
        private val source = json.get("source")?.asInt?.let {
            CellSignalStrengthSource.fromValue(it)
        } ?: CellSignalStrengthSource.Unknown
        private val timingAdvance by lazy { json.get("timingAdvance")?.asInt ?: Int.MAX_VALUE }
        private val signalStrength by lazy { json.get("signalStrength")?.asInt ?: Int.MAX_VALUE }
        private val rsrp by lazy { json.get("rsrp")?.asInt ?: Int.MAX_VALUE }
        private val rsrq by lazy { json.get("rsrq")?.asInt ?: Int.MAX_VALUE }
        private val rssnr by lazy { json.get("rssnr")?.asInt ?: Int.MAX_VALUE }
        private val cqi by lazy { json.get("cqi")?.asInt ?: Int.MAX_VALUE }
        private val dbm by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.getDbmKey())?.asInt ?: Int.MAX_VALUE }
        /**
         * Shared keys come from CellSignalStrengthKeys. Their defaults, 99 for asuLevel and 0 for
         * level, differ from the Int.MAX_VALUE used by the LTE-only fields.
         */
        private val asuLevel by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.getAsuLevelKey())?.asInt ?: 99 }
        private val level by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.getLevelKey())?.asInt ?: 0 }
        private val rssi by lazy { json.get("rssi")?.asInt ?: Int.MAX_VALUE }

        override fun getDbm(): Int = dbm

        override fun getRsrp(): Int = rsrp

        override fun getRsrq(): Int = rsrq

        override fun getRssi(): Int = rssi

        override fun getSignalStrength(): Int = signalStrength

        override fun getSource(): CellSignalStrengthSource = source

        override fun getTimingAdvance(): Int = timingAdvance

        override fun getCqi(): Int = cqi

        override fun getAsuLevel(): Int = asuLevel

        override fun getRssnr(): Int = rssnr

    }

    override fun serialize(src: LteSignalStrength, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Common fields come from CellSignalStrengthSerializer and must arrive as a JsonObject for
        // the cast. LTE fields are then added only when not Int.MAX_VALUE.
        return (CellSignalStrengthSerializer().serialize(src, typeOfSrc, context) as JsonObject)
            .apply {
                addIfValid("signalStrength", src.getSignalStrength())
                addIfValid("rsrp", src.getRsrp())
                addIfValid("rsrq", src.getRsrq())
                addIfValid("rssnr", src.getRssnr())
                addIfValid("cqi", src.getCqi())
                addIfValid("timingAdvance", src.getTimingAdvance())
                addIfValid("rssi", src.getRssi())
            }
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LteSignalStrength {
        // A non-object throws here. A bad field value only fails on the first call to its getter,
        // because parsing is lazy.
        return LteCellSignalStrength(json as JsonObject)
    }

    // Int.MAX_VALUE marks a value that is not available
    private fun JsonObject.addIfValid(name: String, value: Int) {
        if (value != Int.MAX_VALUE) {
            this.addProperty(name, value)
        }
    }

}
