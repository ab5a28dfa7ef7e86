/*
 * Converts battery power readings to and from JSON, and a null value comes back as null in both
 * directions. The battery status enum is stored by its numeric value, and the deserialized wrapper
 * turns that number back through BatteryStatus.fromValue, so both sides depend on the same value
 * mapping.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.BatteryStatus
import com.zalrobex.weplansdk.PowerInfo
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PowerInfoSerializer: ItemSerializer<PowerInfo> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PowerInfo? {
        if(json == null) return null
        return DeserializedPowerInfo(json as JsonObject)
    }

    override fun serialize(
        src: PowerInfo?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if(src == null) return null
        val jsonObject = JsonObject()
        jsonObject.addProperty("chargeCounter",src.chargeCounter)
        jsonObject.addProperty("currentNow",src.currentNow)
        jsonObject.addProperty("currentAverage",src.currentAverage)
        jsonObject.addProperty("capacity",src.capacity)
        jsonObject.addProperty("energyCounter",src.energyCounter)
        jsonObject.addProperty("batteryStatus",src.batteryStatus.value)

        return jsonObject
    }

    /**
     * Partial input is accepted because each missing key becomes 0. An object holding only
     * {"capacity":80} yields capacity 80, and every other counter is 0.
     */
    internal class DeserializedPowerInfo(json: JsonObject): PowerInfo {
        override val chargeCounter: Int = json["chargeCounter"]?.asInt ?: 0
        override val currentNow: Int = json["currentNow"]?.asInt ?: 0
        override val currentAverage: Int = json["currentAverage"]?.asInt ?: 0
        override val capacity: Int = json["capacity"]?.asInt ?: 0
        override val energyCounter: Long = json["energyCounter"]?.asLong ?: 0

        /**
         * A missing status falls back to UNKNOWN instead of throwing, so older or partial objects
         * still load.
         */
        override val batteryStatus: BatteryStatus =
            json["batteryStatus"]?.let { BatteryStatus.fromValue(it.asInt) }
                ?: BatteryStatus.UNKNOWN
    }

}
