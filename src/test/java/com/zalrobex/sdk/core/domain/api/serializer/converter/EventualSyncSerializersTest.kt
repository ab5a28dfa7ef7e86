/*
 * Checks the JSON keys written by serializers built on the event serializer, and reads one event
 * back. Every test starts from event(), which lays down values for the common event fields and
 * then appends the test's own pairs. The round-trip test shows that an appended pair overrides the
 * shared one: it passes WIFI and reads WIFI back. The shared values include a location and an
 * ACTIVE screen state. This lets each test show whether its serializer keeps or drops location and
 * screenStatus.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.api.serializer.fake
import com.zalrobex.sdk.core.domain.api.serializer.toJson
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.EventualDatableKpi
import com.zalrobex.weplansdk.GlobalThroughputSyncable
import com.zalrobex.weplansdk.IndoorDataSyncable
import com.zalrobex.weplansdk.LocationCellSyncable
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.NetworkPingInfoSyncable
import com.zalrobex.weplansdk.NetworkType
import com.zalrobex.weplansdk.OriginType
import com.zalrobex.weplansdk.Ping
import com.zalrobex.weplansdk.ProcessStatusInfo
import com.zalrobex.weplansdk.SamplingTrigger
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.SpeedTestInfoSyncable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The serializers built on EventualDatableKpiSerializer: the event keys each one keeps or drops, and its own keys. */
class EventualSyncSerializersTest {

    /**
     * A fixed millisecond date, so timestamp keys can be compared with date.millis.
     */
    private val date = WeplanDate(1_700_000_000_000L, "UTC")
    /**
     * A location with only a latitude, which the tests use to find the location key after writing
     * and reading.
     */
    private val location = fake<LocationReadable>("date" to date, "latitude" to 40.4)

    /** An event record taken on mobile data, with the screen on, while walking. */
    private fun event(vararg values: Pair<String, Any?>): Array<Pair<String, Any?>> = arrayOf(
        "date" to date, "trigger" to SamplingTrigger.JobScheduler, "cellEnvironment" to null, "location" to location,
        "wifiData" to null, "connection" to ConnectionType.MOBILE, "screenState" to ScreenState.ACTIVE,
        "mobility" to MobilityStatus.WALKING, "callStatus" to CallStatus.Idle, "isDataSubscription" to true,
        "dataConnectivity" to null, "deviceSnapshot" to null, "serviceState" to null, "processStatusInfo" to null,
        *values)

    @Test
    fun locationCellWritesTheWholeEventAndLeavesOutWhatIsNotKnown() {
        // processStatusInfo is the only nested value set, so processInfo is the one nested object
        // expected among the optional keys.
        val json = toJson(LocationCellSyncableSerializer(),
            fake<LocationCellSyncable>(*event("processStatusInfo" to fake<ProcessStatusInfo>())))

        assertEquals(date.millis, json["timestamp"].asLong)
        // The trigger is written as a snake_case string: JobScheduler gives job_scheduler.
        assertEquals("job_scheduler", json["eventTrigger"].asString)
        // MOBILE is written as connectionType 1 and ACTIVE as screenStatus 1. Below, Idle is
        // callStatus 0.
        assertEquals(1, json["connectionType"].asInt)
        assertEquals(1, json["screenStatus"].asInt)
        assertEquals("walking", json["mobility"].asString)
        assertEquals(0, json["callStatus"].asInt)
        assertTrue(json["isDataSubscription"].asBoolean)
        assertEquals(40.4, json["location"].asJsonObject["latitude"].asDouble, 0.0)
        assertTrue(json["processInfo"].isJsonObject)
        // With cellEnvironment null none of the three cell keys appear, and each other null value
        // leaves its own key out.
        listOf("cellData", "cellFallback", "secondaryCellDataList", "wifiData", "dataConnectivity", "device", "serviceState")
            .forEach { assertFalse(it, json.has(it)) }
    }

    @Test
    fun anEventReadsBackWithDefaultsForTheKeysLeftOut() {
        // Written without the screen status, on WiFi and with isDataSubscription false. The
        // read-back can then show a default for a missing key and values that differ from the
        // shared event.
        val written = toJson(EventualDatableKpiSerializer(includeScreenStatus = false),
            fake<LocationCellSyncable>(*event("connection" to ConnectionType.WIFI, "isDataSubscription" to false)))

        // deserialize is called directly with a null context, and the !! asserts that it returned
        // a record.
        val read = EventualDatableKpiSerializer().deserialize(written, EventualDatableKpi::class.java, null)!!

        assertEquals(date.millis, read.date.millis)
        assertEquals(SamplingTrigger.JobScheduler, read.trigger)
        assertEquals(ConnectionType.WIFI, read.connection)
        // screenStatus was not written, so the screen state reads back as UNKNOWN instead of the
        // ACTIVE given.
        assertEquals(ScreenState.UNKNOWN, read.screenState)
        assertEquals(MobilityStatus.WALKING, read.mobility)
        assertEquals(CallStatus.Idle, read.callStatus)
        assertFalse(read.isDataSubscription)
        assertEquals(40.4, read.location!!.latitude, 0.0)
        // Values given as null and left out of the JSON read back as null.
        assertNull(read.cellEnvironment)
        assertNull(read.wifiData)
        assertNull(read.processStatusInfo)
    }

    @Test
    fun globalThroughputDropsLocationAndScreenAndWritesItsHistogramWhenThereIsOne() {
        // Only the byte histogram varies between the two calls.
        fun throughput(histogram: List<Long>) = toJson(GlobalThroughputSyncableSerializer(), fake<GlobalThroughputSyncable>(
            *event("cellSdk" to null, "bytes" to 2_048L, "durationInMillis" to 1_000L, "type" to GlobalThroughputSyncable.Type.Upload,
                "network" to NetworkType(20, CoverageType.COVERAGE_ON), "sessionStats" to null,
                "foregroundPackageName" to "a.maps", "bytesHistogram" to histogram)))

        val json = throughput(listOf(1_024L, 1_024L))
        // This serializer leaves out location and screen status even though the event has both.
        // cellData and sessionStats are absent because their sources are null.
        assertFalse(json.has("location") || json.has("screenStatus") || json.has("cellData") || json.has("sessionStats"))
        assertEquals("walking", json["mobility"].asString)
        // settings appears as an object although the record was given no value by that name.
        assertTrue(json["settings"].isJsonObject)
        assertEquals(2_048L, json["bytes"].asLong)
        assertEquals(1_000L, json["duration"].asLong)
        // Upload is written as type 1, and COVERAGE_ON as coverageType 0.
        assertEquals(1, json["type"].asInt)
        assertEquals(20, json["networkType"].asInt)
        assertEquals(0, json["coverageType"].asInt)
        assertEquals("a.maps", json["foregroundApp"].asString)
        assertEquals(listOf(1_024L, 1_024L), json["bytesHistogram"].asJsonArray.map { it.asLong })

        // An empty histogram leaves the key out rather than writing an empty array.
        assertFalse(throughput(emptyList()).has("bytesHistogram"))
    }

    @Test
    fun indoorWritesTheEarliestFiftyScansInOrderAndAnEmptySensorList() {
        // Sixty scans with timestamps from 60,000 down to 1,000 ms and RSSI from -60 to -1, listed
        // newest first.
        val scans = (60 downTo 1).map { fake<ScanWifiData>("timestamp" to it * 1_000L, "frequency" to 5180, "rssi" to -it, "centerFrequency" to null) }
        val json = toJson(IndoorDataSyncableSerializer(), fake<IndoorDataSyncable>(*event(
            "network" to NetworkType(13, CoverageType.COVERAGE_ON), "ringerMode" to IndoorDataSyncable.RingerMode.Vibrate,
            "scanWifiList" to scans, "currentSensorStatus" to emptyList<Any>(), "neighbouringCells" to emptyList<Any>())))

        assertFalse(json.has("screenStatus") || json.has("cellData"))
        assertTrue(json.has("location"))
        // screenUsageInfo and batteryInfo are written as objects although the record was given no
        // values by those names.
        assertTrue(json["screenUsageInfo"].isJsonObject)
        assertTrue(json["batteryInfo"].isJsonObject)
        // The Vibrate ringer mode is written as 1.
        assertEquals(1, json["ringerMode"].asInt)
        assertEquals(13, json["networkType"].asInt)
        val written = json["scanWifiList"].asJsonArray.map { it.asJsonObject }
        // Only 50 scans are written, in ascending order: timestamps 1,000 to 50,000, so the ten at
        // 51,000 to 60,000 are dropped. Each timestamp appears as elapsedTime.
        assertEquals((1..50).map { it * 1_000L }, written.map { it["elapsedTime"].asLong })
        // Each written scan has exactly these four keys. centerFrequency, given as null, is not
        // one of them.
        assertEquals(setOf("frequency", "rssi", "channelWidth", "elapsedTime"), written[0].keySet())
        // The empty sensor list is still written, as an empty array, unlike the empty histogram in
        // the throughput test.
        assertEquals(0, json["sensorEventList"].asJsonArray.size())
        // The empty neighbouring cell list writes no secondaryCells key.
        assertFalse(json.has("secondaryCells"))
    }

    @Test
    fun speedTestWritesOnlyThePhasesThatRan() {
        val json = toJson(SpeedTestInfoSyncableSerializer(), fake<SpeedTestInfoSyncable>(*event(
            "hostTestId" to "", "origin" to OriginType.Unknown, "pingIcmpResult" to null,
            "speedTest" to fake<SpeedTestInfoSyncable.SpeedTest>("pingResult" to null, "downloadResult" to null, "uploadResult" to null))))

        assertFalse(json.has("hostTestId"))
        // OriginType.Unknown is written as -1.
        assertEquals(-1, json["origin"].asInt)
        assertTrue(json["testPoint"].isJsonObject)
        assertTrue(json["config"].isJsonObject)
        // Unlike the throughput and indoor serializers, this one keeps screenStatus and location.
        assertTrue(json.has("screenStatus") && json.has("location"))
        // Each null phase result leaves its key out, and pingIcmp is absent because pingIcmpResult
        // is null.
        listOf("ping", "pingIcmp", "download", "upload").forEach { assertFalse(it, json.has(it)) }
    }

    @Test
    fun networkPingWritesItsRepliesAndLeavesOutMissingRoundTripTimes() {
        // Two reply records with icmpSeq 1 and 2 and times 10.0 and 20.0, a null rtt, and a jitter
        // object.
        val json = toJson(NetworkPingInfoSyncableSerializer(), fake<NetworkPingInfoSyncable>(*event(
            "url" to "example.test", "packet" to fake<Ping.PingInfo.PingPacket>("transmitted" to 2, "received" to 2),
            "rtt" to null, "jitter" to fake<Ping.PingInfo.PingJitter>("avg" to 1.5),
            "records" to (1..2).map { fake<Ping.PingRecord>("icmpSeq" to it, "time" to 10.0 * it) })))

        assertEquals("example.test", json["url"].asString)
        assertEquals(2, json["packet"].asJsonObject["received"].asInt)
        // The null rtt is left out while the jitter object is written.
        assertFalse(json.has("rtt"))
        assertTrue(json["jitter"].isJsonObject)
        // Replies are written in input order.
        assertEquals(listOf(1, 2), json["records"].asJsonArray.map { it.asJsonObject["icmpSeq"].asInt })
        // The shared event keys are written alongside the ping keys.
        assertEquals("walking", json["mobility"].asString)
    }
}
