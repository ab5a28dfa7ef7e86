/*
 * Converts CPU core readings to and from JSON objects keyed by index, freqMin, freqMax,
 * freqCurrent and temp. Reading fills JsonCpuCore eagerly and uses defaults for missing numbers.
 * Writing emits every field but skips temp when it is null, so a null temperature survives a round
 * trip.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CpuCore
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class CpuCoreSerializer : ItemSerializer<CpuCore> {

    /**
     * Reads all values when constructed; an absent key takes the matching CpuCore.Default value,
     * so JSON without "freqMax" gives CpuCore.Default.freqMax.
     */
    class JsonCpuCore(json: JsonObject) : CpuCore {
        override val index: Int = json["index"]?.asInt ?: CpuCore.Default.index
        override val freqMin: Int = json["freqMin"]?.asInt ?: CpuCore.Default.freqMin
        override val freqMax: Int = json["freqMax"]?.asInt ?: CpuCore.Default.freqMax
        override val freqCurrent: Int =
            json["freqCurrent"]?.asInt ?: CpuCore.Default.freqCurrent
        /**
         * temp has no default, so a missing key stays null.
         */
        override val temp: Int? = json["temp"]?.asInt
    }

    companion object {
        private object CpuInfo {
            const val INDEX = "index"
            const val FREQ_MIN = "freqMin"
            const val FREQ_MAX = "freqMax"
            const val FREQ_CURRENT = "freqCurrent"
            const val TEMP = "temp"
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CpuCore? {
        if (json == null) return null
        // Non-object input throws ClassCastException here instead of returning null.
        val jsonObject = json as JsonObject
        return JsonCpuCore(jsonObject)
    }

    override fun serialize(
        src: CpuCore?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        if (src == null) return null

        return JsonObject().apply {
            addProperty(CpuInfo.INDEX, src.index)
            addProperty(CpuInfo.FREQ_MIN, src.freqMin)
            addProperty(CpuInfo.FREQ_MAX, src.freqMax)
            addProperty(CpuInfo.FREQ_CURRENT, src.freqCurrent)
            src.temp?.let {
                addProperty(CpuInfo.TEMP, it)
            }
        }
    }
}
