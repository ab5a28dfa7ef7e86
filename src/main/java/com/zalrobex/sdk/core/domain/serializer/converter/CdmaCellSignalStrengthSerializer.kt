/*
 * Converts CDMA signal readings to and from Gson JSON. serialize starts from the generic
 * signal-strength object built by CellSignalStrengthSerializer and adds each CDMA and EVDO field
 * only when it is not Int.MAX_VALUE, which marks a missing reading. deserialize wraps the object
 * in JsonCdmaSignalStrength, which reads every property once in its constructor, so a key left out
 * on write reads back as that property's default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CdmaSignalStrength
import com.zalrobex.weplansdk.CellSignalStrengthSource
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

@Suppress("SpellCheckingInspection")
class CdmaCellSignalStrengthSerializer : ItemSerializer<CdmaSignalStrength> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CdmaSignalStrength {
        return JsonCdmaSignalStrength(json as JsonObject)
    }

    override fun serialize(
        src: CdmaSignalStrength,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // The cast expects the base serializer to return a JsonObject; the CDMA keys go into that
        // same object, so the output is one flat object.
        val json = CellSignalStrengthSerializer().serialize(src, typeOfSrc, context) as JsonObject

        // A field equal to Int.MAX_VALUE is omitted rather than written: cdmaDbm = Int.MAX_VALUE
        // gives no cdmadbm key, and the reader turns the absent key back into Int.MAX_VALUE.
        if (src.cdmaDbm != Int.MAX_VALUE) {
            // The key is the lowercase cdmadbm, and JsonCdmaSignalStrength reads the same
            // spelling; renaming it on one side alone loses the value.
            json.addProperty("cdmadbm", src.cdmaDbm)
        }

        if (src.cdmaEcio != Int.MAX_VALUE) {
            json.addProperty("cdmaEcio", src.cdmaEcio)
        }

        if (src.cdmaLevel != Int.MAX_VALUE) {
            json.addProperty("cdmaLevel", src.cdmaLevel)
        }

        if (src.evdoDbm != Int.MAX_VALUE) {
            json.addProperty("evdoDbm", src.evdoDbm)
        }

        if (src.evdoEcio != Int.MAX_VALUE) {
            json.addProperty("evdoEcio", src.evdoEcio)
        }

        if (src.evdoLevel != Int.MAX_VALUE) {
            json.addProperty("evdoLevel", src.evdoLevel)
        }

        if (src.evdoSnr != Int.MAX_VALUE) {
            json.addProperty("evdoSnr", src.evdoSnr)
        }

        return json
    }

    class JsonCdmaSignalStrength(jsonObject: JsonObject): CdmaSignalStrength {
        /**
         * A missing source key gives CellSignalStrengthSource.Unknown; a present one is mapped
         * from its integer with fromValue.
         */
        override val source: CellSignalStrengthSource = jsonObject["source"]?.let { CellSignalStrengthSource.fromValue(it.asInt) } ?: CellSignalStrengthSource.Unknown
        override val cdmaDbm: Int = if (jsonObject.has("cdmadbm")) jsonObject["cdmadbm"].asInt else Int.MAX_VALUE
        override val cdmaEcio: Int = if (jsonObject.has("cdmaEcio")) jsonObject["cdmaEcio"].asInt else Int.MAX_VALUE
        override val cdmaLevel: Int = if (jsonObject.has("cdmaLevel")) jsonObject["cdmaLevel"].asInt else Int.MAX_VALUE
        override val evdoDbm: Int = if (jsonObject.has("evdoDbm")) jsonObject["evdoDbm"].asInt else Int.MAX_VALUE
        override val evdoEcio: Int = if (jsonObject.has("evdoEcio")) jsonObject["evdoEcio"].asInt else Int.MAX_VALUE
        /**
         * A missing evdoLevel reads back as 0, not Int.MAX_VALUE, so an evdoLevel omitted on write
         * returns as 0.
         */
        override val evdoLevel: Int = if (jsonObject.has("evdoLevel")) jsonObject["evdoLevel"].asInt else 0
        override val evdoSnr: Int = if (jsonObject.has("evdoSnr")) jsonObject["evdoSnr"].asInt else Int.MAX_VALUE
        /**
         * The shared fields are read under the CellSignalStrengthKeys constants; absent ones
         * default to Int.MAX_VALUE for dbm, 99 for asuLevel and 0 for level.
         */
        override val dbm: Int = if (jsonObject.has(CellSignalStrengthSerializer.CellSignalStrengthKeys.dbmKey)) jsonObject[CellSignalStrengthSerializer.CellSignalStrengthKeys.dbmKey].asInt else Int.MAX_VALUE
        override val asuLevel: Int = if (jsonObject.has(CellSignalStrengthSerializer.CellSignalStrengthKeys.asuLevelKey)) jsonObject[CellSignalStrengthSerializer.CellSignalStrengthKeys.asuLevelKey].asInt else 99
        private val level: Int = if (jsonObject.has(CellSignalStrengthSerializer.CellSignalStrengthKeys.levelKey)) jsonObject[CellSignalStrengthSerializer.CellSignalStrengthKeys.levelKey].asInt else 0
    }
}
