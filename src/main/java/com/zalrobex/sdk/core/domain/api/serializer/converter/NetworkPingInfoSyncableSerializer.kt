/*
 * Turns a ping run into JSON by letting the shared eventual-KPI serializer write the common fields
 * first, then adding the ping fields onto that same object. The nested ping types are written by a
 * second Gson from GsonFactory. That Gson is built lazily on first use and shared by every
 * instance through the companion object. The reply list goes through a fixed generic type token,
 * so Gson writes each element as a PingRecord.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NetworkPingInfoSyncable
import com.zalrobex.weplansdk.Ping
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Writes a ping run as the base eventual KPI object plus the host, the packet counts, the
 * round-trip times, the jitter and each reply. Round-trip times and jitter are left out when the
 * run has none.
 */
class NetworkPingInfoSyncableSerializer : JsonSerializer<NetworkPingInfoSyncable> {

    override fun serialize(src: NetworkPingInfoSyncable?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null run gives null, not an empty object.
        val ping = src ?: return null
        // If the base serializer gives null, the whole result is null. The ping keys go into the
        // same object as the base keys, and JsonObject replaces a value when a key is added again.
        val json = kpiSerializer.serialize(ping, typeOfSrc, context) as JsonObject? ?: return null

        with(json) {
            addProperty("url", ping.url)
            // The packet counts are always added. Round-trip times and jitter below are skipped
            // when null.
            add("packet", holder.gson.toJsonTree(ping.packet, Ping.PingInfo.PingPacket::class.java))
            ping.rtt?.let { add("rtt", holder.gson.toJsonTree(it, Ping.PingInfo.PingSummary::class.java)) }
            ping.jitter?.let { add("jitter", holder.gson.toJsonTree(it, Ping.PingInfo.PingJitter::class.java)) }
            // The element type comes from recordListType, so every record is written with the
            // adapter set up for Ping.PingRecord.
            add("records", holder.gson.toJsonTree(ping.records, recordListType))
        }
        return json
    }

    /**
     * Holding the Gson behind a lazy delegate means GsonFactory runs only when the first run is
     * written.
     */
    private class GsonHolder {
        val gson by lazy {
            // The list names the classes this Gson has to handle: the packet, summary, jitter and
            // record types written above.
            GsonFactory.create(
                listOf(
                    Ping.PingInfo.PingPacket::class.java,
                    Ping.PingInfo.PingSummary::class.java,
                    Ping.PingInfo.PingJitter::class.java,
                    Ping.PingRecord::class.java
                )
            )
        }
    }

    companion object {
        private val holder = GsonHolder()
        private val kpiSerializer = EventualDatableKpiSerializer()
        /**
         * An anonymous TypeToken subclass keeps List<Ping.PingRecord> at runtime, which a plain
         * List class could not.
         */
        private val recordListType = object : TypeToken<List<Ping.PingRecord>>() {}.type
    }
}
