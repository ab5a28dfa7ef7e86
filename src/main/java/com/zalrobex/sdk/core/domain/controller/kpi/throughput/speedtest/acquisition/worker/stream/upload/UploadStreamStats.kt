package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload

import com.zalrobex.weplansdk.JsonConverter
import com.zalrobex.weplansdk.ResponseHeader
import com.google.gson.reflect.TypeToken

internal interface UploadStreamStats {
    val connectionId: Int
    val statusCode: Int
    /**
     * Nullable, unlike duration and bytes.
     */
    val latency: Long?
    val duration: Long
    val bytes: Long
    val headers: List<ResponseHeader>

    companion object {
        private val gsonLazy: Lazy<JsonConverter<UploadStreamStats>> = lazy {
            UploadStreamStatsSerializerFactory.instance()
        }
        private val serializer: JsonConverter<UploadStreamStats> by gsonLazy
        private val listType = object : TypeToken<List<UploadStreamStats>>() {}

        // The list type token keeps the element type that generic erasure would otherwise drop.
        fun toJson(list: List<UploadStreamStats>): String = serializer.toJsonList(list, listType)

    }
}
