/*
 * Serializes a speed test record by extending the base object from a shared KPI serializer.
 * Origin, test point and config are always added, while the host test id is added only when it is
 * non-empty. Ping, ICMP ping, download and upload results are nested when present. Nested values
 * use a lazily built Gson shared by all instances through the companion object.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping.PingResult
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.Ping
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestInfoSyncable
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class SpeedTestInfoSyncableSerializer : JsonSerializer<SpeedTestInfoSyncable> {

    override fun serialize(src: SpeedTestInfoSyncable?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {

        val speedTestResult = src ?: return null

        // If the KPI serializer yields null, the whole record serializes to null and nothing below
        // runs.
        val jsonRepresentation = kpiSerializer.serialize(speedTestResult, typeOfSrc, context) as JsonObject?
            ?: return null

        with(jsonRepresentation) {
            // An empty id leaves the key out instead of writing an empty string.
            if (speedTestResult.hostTestId.isNotEmpty()) {
                addProperty("hostTestId", speedTestResult.hostTestId)
            }

            addProperty("origin", speedTestResult.origin.value)

            // Test point and config are written unconditionally, even when the test has no ping or
            // stream results.
            add("testPoint", holder.gson.toJsonTree(speedTestResult.testPoint, TestPoint::class.java))
            add("config", holder.gson.toJsonTree(speedTestResult.config, SpeedTestConfig::class.java))
            // Ping, download and upload come from the nested speedTest, while pingIcmp sits on the
            // record itself. Each one that is null leaves its key out.
            speedTestResult.speedTest.pingResult?.let {
                add("ping", holder.gson.toJsonTree(it, PingResult::class.java))
            }
            speedTestResult.pingIcmpResult?.let {
                add("pingIcmp", holder.gson.toJsonTree(it, Ping::class.java))
            }

            speedTestResult.speedTest.downloadResult?.let {
                add("download", holder.gson.toJsonTree(it, SpeedTestStreamResult::class.java))
            }

            speedTestResult.speedTest.uploadResult?.let {
                add("upload", holder.gson.toJsonTree(it, SpeedTestStreamResult::class.java))
            }
        }

        return jsonRepresentation
    }

    private class GsonHolder {
        val gson by lazy {
            // The list names every class passed to toJsonTree above, including Ping for the ICMP
            // result.
            GsonFactory.create(
                listOf(
                TestPoint::class.java,
                SpeedTestConfig::class.java,
                PingResult::class.java,
                SpeedTestStreamResult::class.java,
                Ping::class.java
            ))
        }
    }

    companion object {
        private val holder = GsonHolder()
        private val kpiSerializer = EventualDatableKpiSerializer()
    }
}
