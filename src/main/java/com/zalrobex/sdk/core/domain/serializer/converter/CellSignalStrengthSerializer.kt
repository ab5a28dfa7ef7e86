/*
 * Writes a cell signal as a JSON object with its source value and, when known, its dbm and
 * asuLevel; it only serializes and has no read side.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.CellMetadata
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class CellSignalStrengthSerializer : JsonSerializer<CellMetadata> {

    object CellSignalStrengthKeys {
        val sourceKey: String = "source"
        val dbmKey: String = "dbm"
        val asuLevelKey: String = "asuLevel"
        val levelKey: String = "level"
    }

    override fun serialize(
        src: CellMetadata,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()
        jsonObject.addProperty(CellSignalStrengthKeys.sourceKey, src.source.value)
        // Int.MAX_VALUE marks an unavailable reading, so a dbm of Int.MAX_VALUE leaves the key out
        // while -95 is written as "dbm": -95; asuLevel is handled the same way.
        src.dbm.takeIf { it != Int.MAX_VALUE }?.let { dbm ->
            jsonObject.addProperty(CellSignalStrengthKeys.dbmKey, dbm)
        }
        src.asuLevel.takeIf { it != Int.MAX_VALUE }?.let { asuLevel ->
            jsonObject.addProperty(CellSignalStrengthKeys.asuLevelKey, asuLevel)
        }
        return jsonObject
    }
}
