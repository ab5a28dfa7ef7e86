/*
 * Adds the list of per-connection download stats to a speed-test stream result. The result goes to
 * JSON and back through a converter that its factory builds the first time either direction runs.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.download

import com.zalrobex.weplansdk.JsonConverter
import com.zalrobex.weplansdk.SpeedTestStreamResult
import com.google.gson.reflect.TypeToken

internal interface DownloadSpeedTestStreamResult : SpeedTestStreamResult {
    val streams: List<DownloadStreamStats>

    fun toJsonString(): String = serializer.toJson(this)

    companion object {
        private val gsonLazy: Lazy<JsonConverter<DownloadSpeedTestStreamResult>> = lazy { DownloadSpeedTestStreamResultSerializerFactory.instance() }

        private val listType = object : TypeToken<List<DownloadSpeedTestStreamResult>>() {}

        private val serializer: JsonConverter<DownloadSpeedTestStreamResult> by gsonLazy

        // Null input gives null. Any other string goes to the converter, which does all of the
        // parsing.
        fun fromJson(json: String?): DownloadSpeedTestStreamResult? {
            return json?.let { serializer.fromJson(it) }
        }
    }
}
