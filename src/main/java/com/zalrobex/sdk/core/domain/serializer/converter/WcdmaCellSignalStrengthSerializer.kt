/*
 * Converts WCDMA signal strength readings to and from Gson JSON objects. serialize lets
 * CellSignalStrengthSerializer build the base object, then appends bitErrorRate, rssi, rscp and
 * ecno, skipping any that equal Int.MAX_VALUE. deserialize wraps the JsonObject in the nested
 * WcdmaCellSignalStrength, which keeps a reference to it and reads each numeric field on first
 * access. The shared fields are read through CellSignalStrengthSerializer.CellSignalStrengthKeys,
 * so both directions depend on those key names.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.WcdmaSignalStrength
import com.zalrobex.weplansdk.CellSignalStrengthSource
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type
import kotlin.Lazy

class WcdmaCellSignalStrengthSerializer : ItemSerializer<WcdmaSignalStrength> {

    // Values are read lazily from the json; missing ones are Int.MAX_VALUE
    class WcdmaCellSignalStrength(json: JsonObject) : WcdmaSignalStrength {

        /**
         * Unlike the numeric fields, source is read at construction. A missing key gives
         * CellSignalStrengthSource.Unknown.
         */
        override val source: CellSignalStrengthSource = json.get("source")?.asInt?.let {
            CellSignalStrengthSource.fromValue(it)
        } ?: CellSignalStrengthSource.Unknown

        /**
         * Each lazy block runs at most once, and later reads return the cached result. Edits to
         * the JsonObject after the first access are therefore not seen, and a value that asInt
         * cannot convert fails only when the property is first read.
         */
        private val lazyLevel: Lazy<Int> = lazy {
            json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.levelKey)?.asInt ?: Int.MAX_VALUE
        }

        override val level: Int get() = lazyLevel.value

        private val lazyStrength: Lazy<Int> = lazy {
            json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.dbmKey)?.asInt ?: Int.MAX_VALUE
        }

        override val dbm: Int get() = lazyStrength.value

        private val lazyAsu: Lazy<Int> = lazy {
            json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.asuLevelKey)?.asInt ?: Int.MAX_VALUE
        }
        override val asuLevel: Int get() = lazyAsu.value

        private val lazyBitErrorRate: Lazy<Int> = lazy {
            json.get("bitErrorRate")?.asInt ?: Int.MAX_VALUE
        }

        override val bitErrorRate: Int get() = lazyBitErrorRate.value

        private val lazyRssi: Lazy<Int> = lazy {
            json.get("rssi")?.asInt ?: Int.MAX_VALUE
        }

        override val rssi: Int get() = lazyRssi.value

        private val lazyRscp: Lazy<Int> = lazy {
            json.get("rscp")?.asInt ?: Int.MAX_VALUE
        }

        override val rscp: Int get() = lazyRscp.value

        private val lazyEcno: Lazy<Int> = lazy {
            json.get("ecno")?.asInt ?: Int.MAX_VALUE
        }

        override val ecno: Int get() = lazyEcno.value
    }


    /**
     * Int.MAX_VALUE is the missing-value sentinel. rssi = -75 is written, while rssi =
     * Int.MAX_VALUE is omitted and reads back as Int.MAX_VALUE, so the sentinel survives a round
     * trip.
     */
    private fun JsonObject.addPropertyIfValid(propName: String, value: Int) {
        if (value != Int.MAX_VALUE) {
            this.addProperty(propName, value)
        }
    }

    override fun serialize(src: WcdmaSignalStrength, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

        // The cast assumes the base serializer returns a JsonObject. The WCDMA-only keys are then
        // added to that same object.
        val jsonObject = CellSignalStrengthSerializer().serialize(src, typeOfSrc, context) as JsonObject

        jsonObject.addPropertyIfValid("bitErrorRate", src.bitErrorRate)
        jsonObject.addPropertyIfValid("rssi", src.rssi)
        jsonObject.addPropertyIfValid("rscp", src.rscp)
        jsonObject.addPropertyIfValid("ecno", src.ecno)

        return jsonObject

    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): WcdmaSignalStrength {
        // A JsonElement that is not a JsonObject makes this cast throw ClassCastException. Apart
        // from source, no field is read until its property is accessed.
        return WcdmaCellSignalStrength(json as JsonObject)
    }

}
