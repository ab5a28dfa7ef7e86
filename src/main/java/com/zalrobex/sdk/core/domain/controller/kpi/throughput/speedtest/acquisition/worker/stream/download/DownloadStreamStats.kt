/*
 * Holds the measurements of one download connection in a speed test: status, timing, speed, byte
 * counts, headers and retries. A companion serializer turns a whole list of these into JSON.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.download

import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.ResponseHeader
import com.google.gson.reflect.TypeToken

internal interface DownloadStreamStats {
    val connectionId: Int
    val statusCode: Int
    val startTime: Long
    val endTime: Long

    val speedMbps: Double
    val durationMillis: Long
    val elapsedMillis: Long

    val bytes: Long
    val headers: List<ResponseHeader>
    val timestamp: Long
    val averageSpeed: Double
    val latency: Long
    val retries: Int
    val totalBytes: Long

    companion object {
        /**
         * GsonFactory is called only on the first access to serializer, so loading the companion
         * alone creates no serializer.
         */
        private val gsonLazy: Lazy<CellSerializer<DownloadStreamStats>> = lazy {
            GsonFactory.createSerializer(DownloadStreamStats::class.java)
        }
        private val serializer: CellSerializer<DownloadStreamStats> by gsonLazy
        private val listType = object : TypeToken<List<DownloadStreamStats>>() {}

        /**
         * The TypeToken keeps the List element type, which Java generics erase at runtime, so
         * serializeList knows the element type.
         */
        fun toJson(list: List<DownloadStreamStats>): String = serializer.serializeList(list, listType)

    }
}
