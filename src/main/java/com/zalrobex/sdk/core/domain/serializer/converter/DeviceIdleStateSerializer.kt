/*
 * Converts device idle state to and from a JSON object with two boolean properties, "light" and
 * "deep". Reading wraps the object in DeviceIdleState, which reads both flags when it is built. A
 * missing flag takes its value from DeviceIdleStateInfo.Default.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.DeviceIdleStateInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class DeviceIdleStateSerializer : ItemSerializer<DeviceIdleStateInfo> {

    companion object {}

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): DeviceIdleStateInfo? {
        // The cast throws if the element is not a JSON object.
        return json?.let { DeviceIdleState(it as JsonObject) }
    }

    override fun serialize(
        src: DeviceIdleStateInfo?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return src?.let {
            JsonObject().apply {
                // Both flags are always written, so output from this serializer never needs the
                // defaults on reading.
                addProperty("light", it.light)
                addProperty("deep", it.deep)
            }
        }
    }

    class DeviceIdleState(json: JsonObject) : DeviceIdleStateInfo {
        /**
         * An absent key returns null from get, so the flag falls back to the Default value.
         */
        override val light: Boolean =
            json.get("light")?.asBoolean ?: DeviceIdleStateInfo.Default.light

        override val deep: Boolean =
            json.get("deep")?.asBoolean ?: DeviceIdleStateInfo.Default.deep
    }
}
