/*
 * Converts a single ping record to and from JSON: packet size, url, ip, ICMP sequence number, ttl
 * and time. serialize writes one property per value and reads the packet size through
 * getPacketSize() rather than a property. JsonPingRecord reads every key once at construction and
 * keeps packetSize private behind that same method.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.Ping
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PingRecordSerializer : ItemSerializer<Ping.PingRecord> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Ping.PingRecord {
        return JsonPingRecord(json as JsonObject)
    }

    override fun serialize(
        src: Ping.PingRecord,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val result = JsonObject()
        result.addProperty("packetSize", src.getPacketSize())
        result.addProperty("url", src.url)
        result.addProperty("ip", src.ip)
        result.addProperty("icmpSeq", src.icmpSeq)
        result.addProperty("ttl", src.ttl)
        result.addProperty("time", src.time)
        return result
    }

    class JsonPingRecord(json: JsonObject) : Ping.PingRecord {

        /**
         * All six keys must be present, with no fallback values; url and ip are read as strings,
         * time as a Double and the rest as Int.
         */
        private val packetSize = json["packetSize"].asInt
        override val url: String = json["url"].asString
        override val ip: String = json["ip"].asString
        override val icmpSeq: Int = json["icmpSeq"].asInt
        override val ttl: Int = json["ttl"].asInt
        override val time: Double = json["time"].asDouble

        override fun getPacketSize(): Int {
            return packetSize
        }
    }

    companion object

}
