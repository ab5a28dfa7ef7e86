/*
 * Converts a ping result to and from a JSON object with "latency", "jitter", "count" and "success"
 * keys, using a lazily built Gson from GsonFactory for the two nested ping info types. On read,
 * DeserializedPingResult parses every key in its constructor and serves the values through the
 * PingResult properties.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping.PingResult
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.Ping
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SpeedTestPingResultSerializer: ItemSerializer<PingResult> {

    companion object {
        /**
         * Built on first access and then reused by both serialize and DeserializedPingResult.
         */
        private val gson: Gson by lazy {
            GsonFactory.create(listOf(
                Ping.PingInfo.PingSummary::class.java,
                Ping.PingInfo.PingJitter::class.java
            ))
        }
    }

    override fun serialize(src: PingResult?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
        return if (src == null) null else JsonObject().apply {
            // errors is written under "latency", stats under "jitter" and duration under
            // "success"; the reader maps each key back to the same property, so a round trip keeps
            // each value where it was.
            add("latency", gson.toJsonTree(src.errors, Ping.PingInfo.PingSummary::class.java))
            add("jitter", gson.toJsonTree(src.stats, Ping.PingInfo.PingJitter::class.java))
            addProperty("count", src.count)
            addProperty("success", src.duration)
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): PingResult? {
        // The cast throws ClassCastException when the element is not a JSON object.
        return if (json == null) null else DeserializedPingResult(json as JsonObject)
    }

    class DeserializedPingResult(json: JsonObject): PingResult {

        private val latency: Ping.PingInfo.PingSummary = gson.fromJson(json["latency"], Ping.PingInfo.PingSummary::class.java)
        private val jitter: Ping.PingInfo.PingJitter = gson.fromJson(json["jitter"], Ping.PingInfo.PingJitter::class.java)
        /**
         * No defaults here, unlike the config serializer: a missing "success" or "count" key makes
         * json[...] return null and the asInt call throws.
         */
        private val success: Int = json["success"].asInt

        override val count: Int = json["count"].asInt

        override val stats: Ping.PingInfo.PingJitter get() = jitter

        override val errors: Ping.PingInfo.PingSummary get() = latency

        override val duration: Int get() = success
    }

}
