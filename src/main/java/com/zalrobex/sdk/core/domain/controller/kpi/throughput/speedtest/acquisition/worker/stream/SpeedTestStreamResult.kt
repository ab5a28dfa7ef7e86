/*
 * Carries the optional download and upload outcomes of a speed-test stream, and writes one result
 * to JSON or reads it back through a serializer created on first use.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream

import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.SpeedTestStreamError
import com.zalrobex.weplansdk.SpeedTestStreamStats
import com.google.gson.reflect.TypeToken

interface SpeedTestStreamResult {
    val download: SpeedTestStreamError?
    val upload: SpeedTestStreamStats?

    fun toJsonString(): String {
        return serializer.serialize(this)
    }

    companion object {

        private val serializerLazy = lazy {
            GsonFactory.createSerializer(SpeedTestStreamResult::class.java)
        }

        private val serializer: CellSerializer<SpeedTestStreamResult>
            get() = serializerLazy.value

        private val listTypeToken = object : TypeToken<List<SpeedTestStreamResult>>() {}

        /**
         * Null input returns null, and whatever the serializer returns for the text is passed
         * through unchanged.
         */
        fun fromJson(json: String?): SpeedTestStreamResult? {
            return json?.let {
                serializer.deserialize(it)
            }
        }
    }
}
