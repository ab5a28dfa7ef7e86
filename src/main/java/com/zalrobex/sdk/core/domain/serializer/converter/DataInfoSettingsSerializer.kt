/*
 * Maps data-info settings to a two-field JSON object and back. The retention flag goes out under
 * "deleteOld" and the day count under "validDays", and on read either missing key takes its
 * DataInfoSettingsDefaults value.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.DataInfoSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class DataInfoSettingsSerializer : ItemSerializer<DataInfoSettings> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DataInfoSettings? {
        // Null input gives null, and a non-object element makes the cast throw ClassCastException.
        return json?.let { JsonDataInfoSettings(it as JsonObject) }
    }

    override fun serialize(
        src: DataInfoSettings?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                // The key is "deleteOld", not the property name isDeleteOld, and
                // JsonDataInfoSettings reads that same key.
                addProperty("deleteOld", it.isDeleteOld)
                addProperty("validDays", it.validDays)
            }
        }
    }

    private class JsonDataInfoSettings(json: JsonObject) : DataInfoSettings {
        override val isDeleteOld: Boolean = json["deleteOld"]?.asBoolean ?: DataInfoSettings.DataInfoSettingsDefaults.isDeleteOld
        override val validDays: Int = json["validDays"]?.asInt ?: DataInfoSettings.DataInfoSettingsDefaults.validDays
    }
}
