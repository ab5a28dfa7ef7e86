/*
 * Round-trips a speed-test stream result through its own toJsonString and fromJson helpers. It
 * also round-trips an SDK notification through a Gson with SdkNotificationSerializer registered
 * for the whole SdkNotificationInfo hierarchy. Both start from anonymous implementations, so the
 * writers work through interface getters only. The result holds an optional download error and
 * optional upload stats, and each side must vanish from the JSON when null. The notification fills
 * each missing key on its own from the defaults.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.sdk.core.R
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult
import com.zalrobex.sdk.core.domain.notification.controller.SdkNotificationInfo
import com.zalrobex.sdk.core.domain.serializer.converter.SdkNotificationSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.SpeedTestStreamError
import com.zalrobex.weplansdk.SpeedTestStreamStats
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** A speed-test stream result and an SDK notification, written to JSON and read back. */
class StreamResultAndNotificationSerializersTest {

    @Test
    fun streamResultRoundTripsStatsAndError() {
        // download is an error carrying a snapshot and progress, while upload holds stats, so both
        // kinds of side are exercised at once.
        val result = object : SpeedTestStreamResult {
            override val download: SpeedTestStreamError = object : SpeedTestStreamError {
                override val snapshotMillis = 1500L
                override val snapshotBytes = 4096L
                override val progress = 0.5
            }
            // Delegates to SpeedTestStreamStats.Default and overrides only the start and end
            // dates.
            override val upload: SpeedTestStreamStats = object : SpeedTestStreamStats by SpeedTestStreamStats.Default {
                override val startDate = WeplanDate(1000L)
                override val endDate = WeplanDate(9000L)
            }
        }
        val read = SpeedTestStreamResult.fromJson(result.toJsonString())!!
        assertEquals(4096L, read.download!!.snapshotBytes)
        assertEquals(0.5, read.download!!.progress, 0.0)
        assertEquals(9000L, read.upload!!.endDate.millis)
        // Writing the read result again gives identical JSON, so nothing is lost or reordered.
        assertEquals(read.toJsonString(), result.toJsonString())
    }

    @Test
    fun streamResultLeavesAbsentSidesOut() {
        val empty = object : SpeedTestStreamResult {
            override val download: SpeedTestStreamError? = null
            override val upload: SpeedTestStreamStats? = null
        }
        val json = JsonParser.parseString(empty.toJsonString()).asJsonObject
        // With both sides null, neither the stats key nor the error key is written.
        assertFalse(json.has("stats") || json.has("error"))
        val read = SpeedTestStreamResult.fromJson(json.toString())!!
        assertNull(read.download)
        assertNull(read.upload)
        // fromJson of null returns null.
        assertNull(SpeedTestStreamResult.fromJson(null))
    }

    @Test
    fun notificationRoundTripsAndFallsBackPerKey() {
        // registerTypeHierarchyAdapter makes the serializer apply to anonymous implementations of
        // the interface too, not only to the exact type.
        val gson = GsonBuilder().registerTypeHierarchyAdapter(SdkNotificationInfo::class.java, SdkNotificationSerializer()).create()
        val info = object : SdkNotificationInfo {
            override val iconResourceId = 7
            override val title = "Title"
            override val body = "Body"
        }
        val read = gson.fromJson(gson.toJson(info, SdkNotificationInfo::class.java), SdkNotificationInfo::class.java)
        assertEquals(listOf(7, "Title", "Body"), listOf(read.iconResourceId, read.title, read.body))
        // Only title is given; the icon falls back to the white logo drawable and the body to the
        // default's body.
        val partial = gson.fromJson("{\"title\":\"Only\"}", SdkNotificationInfo::class.java)
        assertEquals(R.drawable.sdk_notification_white_logo, partial.iconResourceId)
        assertEquals("Only", partial.title)
        assertEquals(SdkNotificationInfo.default.body, partial.body)
    }
}
