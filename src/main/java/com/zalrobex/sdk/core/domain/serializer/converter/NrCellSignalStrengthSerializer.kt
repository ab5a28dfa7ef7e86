/*
 * Converts NR cell signal strength readings to and from Gson JSON. serialize lets
 * CellSignalStrengthSerializer build the shared base object first, then adds the six CSI and SS
 * measurements to that same object. Any measurement equal to Int.MAX_VALUE is left out.
 * deserialize wraps the object in JsonNrCellSignalStrength, which reads fields on demand, so an
 * omitted measurement reads back as Int.MAX_VALUE and keeps its "not available" marker.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellSignalStrengthSource
import com.zalrobex.weplansdk.NrCellSignalStrength
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class NrCellSignalStrengthSerializer : ItemSerializer<NrCellSignalStrength> {

    // Int.MAX_VALUE marks a value that is not available, so it is left out
    private fun JsonObject.addIfPresent(name: String, value: Int) {
        if(value != Int.MAX_VALUE) {
            addProperty(name, value)
        }
    }

    override fun serialize(
        src: NrCellSignalStrength?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {

        // A null source gives null rather than an empty object; the cast requires the base
        // serializer to return a JsonObject for non-null input.
        return src?.let { s ->
            val jsonObject = CellSignalStrengthSerializer()
                .serialize(s, typeOfSrc, context) as JsonObject

            jsonObject.apply {
                addIfPresent("csiRsrp", s.csiRsrp)
                addIfPresent("csiRsrq", s.csiRsrq)
                addIfPresent("csiSinr", s.csiSinr)
                addIfPresent("ssRsrp", s.ssRsrp)
                addIfPresent("ssRsrq", s.ssRsrq)
                addIfPresent("ssSinr", s.ssSinr)
            }
        }

    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NrCellSignalStrength? {
        return json?.let {
            // No field is read here; each lazy property reads the object on first access, so a
            // malformed value fails when that property is used.
            JsonNrCellSignalStrength(it as JsonObject)
        }
    }

    class JsonNrCellSignalStrength(
        json: JsonObject
    ) : NrCellSignalStrength {

        override val csiRsrp: Int by lazy { json.get("csiRsrp")?.asInt ?: Int.MAX_VALUE }
        override val csiRsrq: Int by lazy { json.get("csiRsrq")?.asInt ?: Int.MAX_VALUE }
        override val csiSinr: Int by lazy { json.get("csiSinr")?.asInt ?: Int.MAX_VALUE }
        override val ssRsrp: Int by lazy { json.get("ssRsrp")?.asInt ?: Int.MAX_VALUE }
        override val ssRsrq: Int by lazy { json.get("ssRsrq")?.asInt ?: Int.MAX_VALUE }
        override val ssSinr: Int by lazy { json.get("ssSinr")?.asInt ?: Int.MAX_VALUE }
        /**
         * Missing base fields get their own defaults: Int.MAX_VALUE for dbm, 99 for asuLevel and 0
         * for level.
         */
        override val dbm: Int by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.dbmKey)?.asInt ?: Int.MAX_VALUE }
        override val asuLevel: Int by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.asuLevelKey)?.asInt ?: 99 }
        private val level: Int by lazy { json.get(CellSignalStrengthSerializer.CellSignalStrengthKeys.levelKey)?.asInt ?: 0 }
        /**
         * Unlike the lazy fields, source is decoded when the object is built; an absent "source"
         * key gives CellSignalStrengthSource.Unknown.
         */
        override val source: CellSignalStrengthSource = json.get("source")?.asInt?.let{ CellSignalStrengthSource.fromValue(it) } ?: CellSignalStrengthSource.Unknown

    }

    companion object
}
