/*
 * Converts the importance levels of the app and of the SDK process to and from JSON, and a null
 * value comes back as null in both directions. Each level is written as its enum value and rebuilt
 * with ProcessImportance.fromValue.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ProcessImportance
import com.zalrobex.weplansdk.ProcessStatusInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class ProcessStatusInfoSerializer: ItemSerializer<ProcessStatusInfo> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ProcessStatusInfo? {
        if(json == null) return null
        // A non-null element that is not a JSON object makes this cast throw.
        return DeserializedProcessStatusInfo(json as JsonObject)
    }

    override fun serialize(
        src: ProcessStatusInfo?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if(src == null) return null
        val jsonObject = JsonObject()
        jsonObject.addProperty("appImportance",src.appImportance.value)
        jsonObject.addProperty("sdkImportance",src.sdkImportance.value)

        return jsonObject
    }

    internal class DeserializedProcessStatusInfo(json: JsonObject): ProcessStatusInfo {
        /**
         * Either key may be missing, as in an object holding only appImportance. The missing level
         * becomes UNKNOWN instead of failing the whole object.
         */
        override val appImportance: ProcessImportance = json["appImportance"]?.let { ProcessImportance.fromValue(it.asInt) } ?: ProcessImportance.UNKNOWN
        override val sdkImportance: ProcessImportance = json["sdkImportance"]?.let { ProcessImportance.fromValue(it.asInt) } ?: ProcessImportance.UNKNOWN
    }
}
