/*
 * Converts GSM signal strength readings to and from a Gson JsonObject. serialize builds the common
 * fields with CellSignalStrengthSerializer and then appends signalStrength, bitErrorRate and
 * timingAdvance, skipping any that equal Int.MAX_VALUE. GsmCellSignalStrength reads these keys
 * back lazily and uses fixed defaults for missing ones.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellSignalStrengthSource
import com.zalrobex.weplansdk.GsmSignalStrength
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class GsmCellSignalStrengthSerializer : ItemSerializer<GsmSignalStrength> {

    /**
     * Int.MAX_VALUE is treated as no value and omitted. Any other number, including 99, is
     * written.
     */
    private fun JsonObject.addIfValid(name: String, value: Int) {
        if (value != Int.MAX_VALUE) {
            this.addProperty(name, value)
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): GsmSignalStrength {
        return GsmCellSignalStrength(json = json as JsonObject)
    }

    override fun serialize(
        src: GsmSignalStrength,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // The base serializer's result is cast to JsonObject so the GSM fields land in the same
        // object.
        return (CellSignalStrengthSerializer().serialize(src = src, typeOfSrc = typeOfSrc, context =  context) as JsonObject).apply {
            addIfValid("signalStrength", src.signalStrength)
            addIfValid("bitErrorRate", src.bitErrorRate)
            addIfValid("timingAdvance", src.timingAdvance)
        }
    }

    class GsmCellSignalStrength(json: JsonObject): GsmSignalStrength {

        override val source: CellSignalStrengthSource = json["source"]?.asInt?.run {
            CellSignalStrengthSource.fromValue(this)
        } ?: CellSignalStrengthSource.Unknown

        /**
         * Missing keys default to 99 for bitErrorRate, signalStrength and asuLevel, to
         * Int.MAX_VALUE for timingAdvance and dbm, and to 0 for level. For example,
         * {"signalStrength":20} gives signalStrength 20 and bitErrorRate 99.
         */
        override val bitErrorRate: Int by lazy {
            json["bitErrorRate"]?.asInt ?: 99
        }

        override val timingAdvance: Int by lazy {
            json["timingAdvance"]?.asInt ?: Int.MAX_VALUE
        }

        override val signalStrength: Int by lazy {
            json["signalStrength"]?.asInt ?: 99
        }

        override val dbm: Int by lazy {
            json[CellSignalStrengthSerializer.CellSignalStrengthKeys.dbmKey]?.asInt ?: Int.MAX_VALUE
        }

        override val asuLevel: Int by lazy {
            json[CellSignalStrengthSerializer.CellSignalStrengthKeys.asuLevelKey]?.asInt ?: 99
        }

        private val level: Int by lazy {
            json[CellSignalStrengthSerializer.CellSignalStrengthKeys.levelKey]?.asInt ?: 0
        }
    }
}
