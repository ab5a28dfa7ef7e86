/*
 * Holds the measurements of one upload connection. A lazily built serializer turns a list of these
 * into JSON, using a TypeToken so the element type survives erasure.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload

import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.ResponseHeader
import com.google.gson.reflect.TypeToken

internal interface UploadStreamStats {
    val connectionId: Int
    val statusCode: Int
    /**
     * Unlike duration, this is nullable, so code reading it must handle a missing latency.
     */
    val latency: Long?
    val duration: Long
    val bytes: Long
    val headers: List<ResponseHeader>

    companion object {
        private val gsonLazy: Lazy<CellSerializer<UploadStreamStats>> = lazy {
            GsonFactory.createSerializer(UploadStreamStats::class.java)
        }
        private val serializer: CellSerializer<UploadStreamStats> by gsonLazy
        private val listType = object : TypeToken<List<UploadStreamStats>>() {}

        fun toJson(list: List<UploadStreamStats>): String = serializer.serializeList(list, listType)

    }
}
