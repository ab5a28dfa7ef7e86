/*
 * Converts ping packet counts to and from JSON under four fixed keys: transmitted, received, loss
 * and time. serialize copies each getter into a property. JsonPingPacket reads all four once when
 * it is built, with loss as a Double and the others as Int.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.Ping
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PingPacketSerializer : ItemSerializer<Ping.PingInfo.PingPacket> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Ping.PingInfo.PingPacket {
        return JsonPingPacket(json as JsonObject)
    }

    override fun serialize(
        src: Ping.PingInfo.PingPacket,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val result = JsonObject()
        result.addProperty("transmitted", src.transmitted)
        result.addProperty("received", src.received)
        result.addProperty("loss", src.loss)
        result.addProperty("time", src.time)

        return result
    }

    class JsonPingPacket(json: JsonObject) : Ping.PingInfo.PingPacket {

        /**
         * Every key is required here, with no default, so JSON lacking one of them cannot be
         * turned into a JsonPingPacket.
         */
        override val transmitted: Int = json.get("transmitted").asInt
        override val received: Int = json.get("received").asInt
        override val loss: Double = json.get("loss").asDouble
        override val time: Int = json.get("time").asInt
    }

    companion object

}
