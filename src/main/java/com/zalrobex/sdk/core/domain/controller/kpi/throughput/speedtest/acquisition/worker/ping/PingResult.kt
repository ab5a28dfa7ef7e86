/*
 * Holds a ping run's duration, count, jitter stats and error summary, and converts one result to
 * or from JSON through a serializer built only when first needed.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping

import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.Ping
import com.google.gson.reflect.TypeToken

interface PingResult {
    val duration: Int
    val count: Int
    val stats: Ping.PingInfo.PingJitter
    val errors: Ping.PingInfo.PingSummary

    fun toJsonString(): String {
        return serializer.serialize(this)
    }

    companion object {

        /**
         * Kotlin lazy is synchronized by default, so concurrent first calls still create a single
         * serializer.
         */
        private val serializerLazy = lazy {
            GsonFactory.createSerializer(PingResult::class.java)
        }

        private val serializer: CellSerializer<PingResult>
            get() = serializerLazy.value

        private val listTypeToken = object : TypeToken<List<PingResult>>() {}

        fun fromJson(json: String?): PingResult? {
            return json?.let {
                serializer.deserialize(it)
            }
        }
    }
}
