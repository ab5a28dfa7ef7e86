/*
 * Converts a stream result, which holds an optional upload stats object and an optional download
 * error object, to and from JSON. serialize writes upload under the "stats" key and download under
 * the "error" key, and a shared Gson instance renders each one. JsonStreamResult reads the same
 * two keys back, so "stats" becomes upload and "error" becomes download. A null part is left out
 * when writing, and a missing key gives null when reading.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.SpeedTestStreamError
import com.zalrobex.weplansdk.SpeedTestStreamStats
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class SpeedTestStreamResultSerializer : ItemSerializer<SpeedTestStreamResult> {

    companion object {
        /**
         * Built once on first use from GsonFactory with the stats and error types, then shared by
         * serialize and every JsonStreamResult.
         */
        private val gson: Gson by lazy {
            GsonFactory.create(
                listOf(
                    SpeedTestStreamStats::class.java,
                    SpeedTestStreamError::class.java
                )
            )
        }
    }

    override fun serialize(
        src: SpeedTestStreamResult?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.let {
            val json =  JsonObject()
            it.upload?.run {
                json.add("stats", gson.toJsonTree(this, SpeedTestStreamStats::class.java))
            }

            it.download?.run {
                json.add("error", gson.toJsonTree(this, SpeedTestStreamError::class.java))
            }
            json
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SpeedTestStreamResult? {
        return json?.run { JsonStreamResult(json as JsonObject) }
    }

    class JsonStreamResult(json: JsonObject) : SpeedTestStreamResult {
        /**
         * Both parts are parsed eagerly in the constructor. A key that is present but whose value
         * is not an object makes asJsonObject throw.
         */
        private val stats: SpeedTestStreamStats? = json.get("stats")?.asJsonObject?.run {
            gson.fromJson(this, SpeedTestStreamStats::class.java)
        }
        private val error: SpeedTestStreamError? = json.get("error")?.asJsonObject?.run {
            gson.fromJson(this, SpeedTestStreamError::class.java)
        }

        override val download: SpeedTestStreamError? get() = error

        override val upload: SpeedTestStreamStats? get() = stats
    }

}
