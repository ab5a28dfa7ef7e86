/*
 * Adds the list of per-connection upload stats to a speed-test stream result. The result goes to
 * JSON and back through a converter that its factory builds on first use.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload

import com.zalrobex.weplansdk.JsonConverter
import com.zalrobex.weplansdk.SpeedTestStreamResult
import com.google.gson.reflect.TypeToken

internal interface UploadSpeedTestStreamResult : SpeedTestStreamResult {
    val streams: List<UploadStreamStats>

    fun toJsonString(): String = serializer.toJson(this)

    companion object {
        private val serializerLazy: Lazy<JsonConverter<UploadSpeedTestStreamResult>> = lazy { UploadSpeedTestStreamResultSerializerFactory.instance() }

        private val listType = object : TypeToken<List<UploadSpeedTestStreamResult>>() {}

        private val serializer: JsonConverter<UploadSpeedTestStreamResult> by serializerLazy

        // Null input gives null without creating the converter. Any other string is parsed
        // entirely by the converter.
        fun fromJson(json: String?): UploadSpeedTestStreamResult? {
            return json?.let { serializer.fromJson(it) }
        }
    }
}
