/*
 * Checks the per-stream statistics of speed-test downloads and uploads. Hand-written JSON is read
 * with a GsonFactory Gson, and each companion toJson writes a list of stats as a JSON array. Both
 * tests read keys whose names differ from the property names, and they check which keys the list
 * writer always emits and which it leaves out.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.download.DownloadStreamStats
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload.UploadStreamStats
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Speed-test stream serializers: per-stream statistics with their response headers. */
class SpeedTestStreamSerializersTest {

    @Test
    fun downloadStreamWritesEveryKeyAndDefaultsAbsentOnesToZero() {
        val gson = GsonFactory.create(listOf(DownloadStreamStats::class.java))
        // streamId and timeToFirstByte are read into connectionId and timestamp, and latency is
        // among the absent keys.
        val json = "{\"streamId\":2,\"chunkId\":3,\"timeToFirstByte\":40,\"bytes\":1000,\"headers\":[{\"name\":\"Server\",\"value\":\"x\"}]}"
        val stats = gson.fromJson(json, DownloadStreamStats::class.java)
        assertEquals(2, stats.connectionId)
        assertEquals(40L, stats.timestamp)
        // Absent numbers default to zero.
        assertEquals(0L, stats.latency)
        val written = JsonParser.parseString(DownloadStreamStats.toJson(listOf(stats))).asJsonArray[0].asJsonObject
        // Every key is written, absent ones as zero, for 14 keys in all.
        assertEquals(14, written.size())
        assertEquals("Server", written["headers"].asJsonArray[0].asJsonObject["name"].asString)
        assertEquals(1000L, gson.fromJson(written, DownloadStreamStats::class.java).bytes)
    }

    @Test
    fun uploadStreamWritesTimeToFirstByteOnlyWhenKnown() {
        val gson = GsonFactory.create(listOf(UploadStreamStats::class.java))
        // There is no timeToFirstByte key, so latency is null, not zero.
        val stats = gson.fromJson("{\"streamId\":1,\"timeMillis\":500,\"bytes\":64,\"headers\":[]}", UploadStreamStats::class.java)
        assertNull(stats.latency)
        val written = JsonParser.parseString(UploadStreamStats.toJson(listOf(stats))).asJsonArray[0].asJsonObject
        // A null latency leaves the timeToFirstByte key out.
        assertFalse(written.has("timeToFirstByte"))
        // timeToFirstByte 12 survives a read, write and read as latency.
        val timed = gson.fromJson(gson.toJson(gson.fromJson("{\"timeToFirstByte\":12,\"headers\":[]}", UploadStreamStats::class.java), UploadStreamStats::class.java), UploadStreamStats::class.java)
        assertEquals(12L, timed.latency)
        // timeMillis is read as duration, and it survives the list writer.
        assertEquals(500L, gson.fromJson(written, UploadStreamStats::class.java).duration)
    }
}
