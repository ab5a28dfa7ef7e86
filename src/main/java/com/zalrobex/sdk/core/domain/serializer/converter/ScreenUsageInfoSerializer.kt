/*
 * Converts screen usage state to and from JSON, and a null value comes back as null in both
 * directions. The screen state is stored by its numeric value and rebuilt with
 * ScreenState.fromValue, while the two elapsed times are optional.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.ScreenUsageInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class ScreenUsageInfoSerializer: ItemSerializer<ScreenUsageInfo> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ScreenUsageInfo? {
        if(json == null) return null

        return DeserializedScreenUsageInfo(json as JsonObject)
    }

    override fun serialize(
        src: ScreenUsageInfo?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if(src == null) return null

        val jsonObject = JsonObject()

        jsonObject.addProperty("screenState",src.screenState.value)
        jsonObject.addProperty("screenOnElapsedTime",src.screenOnElapsedTime)
        jsonObject.addProperty("screenOffElapsedTime",src.screenOffElapsedTime)

        return jsonObject
    }

    internal class DeserializedScreenUsageInfo(jsonObject: JsonObject): ScreenUsageInfo {
        /**
         * screenState is required: a missing key makes asInt throw, so the whole object fails to
         * deserialize.
         */
        override val screenState: ScreenState = ScreenState.fromValue(jsonObject["screenState"].asInt)
        /**
         * An absent key gives null. An object with a screenState and only screenOnElapsedTime 1200
         * yields 1200 for the on-time and null for the off-time.
         */
        override val screenOnElapsedTime: Long? = if(jsonObject.has("screenOnElapsedTime")) { jsonObject["screenOnElapsedTime"].asLong } else { null }
        override val screenOffElapsedTime: Long? = if(jsonObject.has("screenOffElapsedTime")) { jsonObject["screenOffElapsedTime"].asLong } else { null }
    }

}
