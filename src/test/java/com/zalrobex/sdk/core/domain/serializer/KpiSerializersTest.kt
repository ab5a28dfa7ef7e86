/*
 * Builds Gson instances from GsonFactory for one or a few KPI record types, reads hand-written
 * JSON into them, writes them back and checks both the typed values and the raw JSON tree. Each
 * test pairs a read with a write. That catches a key read under one name but written under
 * another, a default filled in for an absent key, and a block dropped when it is incomplete.
 * Location, sensor events, connected devices and analytics events go through their own static
 * helpers or serializers instead of a factory-built Gson. No state is shared between tests.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.repository.analytics.datasource.local.SdkAnalyticsEventSerializer
import com.zalrobex.sdk.core.repository.analytics.datasource.remote.RemoteAnalyticsEventSerializer
import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.ScanWifiSnapshot
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NetworkClient
import com.zalrobex.weplansdk.NrState
import com.zalrobex.weplansdk.Orientation
import com.zalrobex.weplansdk.Ping
import com.zalrobex.weplansdk.ServiceStateSnapshot
import com.zalrobex.weplansdk.WebAnalysis
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebErrorCode
import com.zalrobex.weplansdk.WifiBand
import com.zalrobex.weplansdk.WifiData
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** KPI record serializers: the JSON each writes and what it reads back, with required and optional keys. */
class KpiSerializersTest {

    @Test
    fun deviceSnapshotNestsItsPartsAndDefaultsAbsentEnums() {
        // Only DeviceSnapshot is listed, yet the nested memory, storage, cpu, battery and idle
        // objects are read, so the snapshot's adapter handles its own parts.
        val gson = GsonFactory.create(listOf(DeviceSnapshot::class.java))
        // The input has no orientation key, and its single CPU core reports freqCurrent 500 of
        // freqMax 2000 and a temp of 40000.
        val json = "{\"timestamp\":5,\"memory\":{\"available\":10,\"total\":20,\"low\":true}," +
            "\"storage\":{\"total\":7},\"cpu\":{\"coreList\":[{\"index\":0,\"freqMax\":2000,\"freqCurrent\":500,\"temp\":40000}]}," +
            "\"battery\":{\"batteryStatus\":2},\"idle\":{\"deep\":true}}"
        val snapshot = gson.fromJson(json, DeviceSnapshot::class.java)
        // An absent orientation reads as Orientation.Unknown rather than null.
        assertEquals(Orientation.Unknown, snapshot.orientation)
        // The rest is checked after a write and a second read, so each value must survive the
        // round trip, not only the first parse.
        val again = gson.fromJson(gson.toJson(snapshot, DeviceSnapshot::class.java), DeviceSnapshot::class.java)
        assertEquals(5L, again.timestamp.millis)
        assertTrue(again.memory.isLow())
        assertEquals(7L, again.storage.total)
        assertEquals(1, again.cpu.coreCount)
        // 0.25 equals 500 / 2000, the one core's current over maximum frequency, and with a single
        // core that is also the overall figure.
        assertEquals(0.25, again.cpu.overallCpuUsage, 0.0)
        assertEquals(2, again.batteryInfo.batteryStatus.value)
        assertTrue(again.idle.deep)
        // The written cpu object gains an overallCpuTemp key that the input never had.
        val cpu = JsonParser.parseString(gson.toJson(snapshot, DeviceSnapshot::class.java)).asJsonObject["cpu"].asJsonObject
        // The core temp of 40000 comes out as 40.0, that is, divided by 1000.
        assertEquals(40.0, cpu["overallCpuTemp"].asDouble, 0.0)
    }

    @Test
    fun pingJitterIsWrittenOnlyWhenComplete() {
        // Both jitter and RTT summary types are registered, so one Gson serves the two reads
        // below.
        val gson = GsonFactory.create(listOf(Ping.PingInfo.PingJitter::class.java, Ping.PingInfo.PingSummary::class.java))
        // Only min is given, so max and avg are missing.
        val partial = gson.fromJson("{\"min\":1.0}", Ping.PingInfo.PingJitter::class.java)
        // A missing bound reads as -1.0.
        assertEquals(-1.0, partial.max, 0.0)
        // An incomplete jitter writes as an empty object, so a partial min/max/avg triple never
        // reaches the output.
        assertEquals("{}", gson.toJson(partial, Ping.PingInfo.PingJitter::class.java))
        val full = gson.fromJson("{\"min\":1.12345,\"max\":2,\"avg\":1.5}", Ping.PingInfo.PingJitter::class.java)
        // Written values are rounded to three decimals: 1.12345 becomes 1.123, and the integer 2
        // is written as 2.0.
        assertEquals("{\"min\":1.123,\"max\":2.0,\"avg\":1.5}", gson.toJson(full, Ping.PingInfo.PingJitter::class.java))
        // The summary adds mDev to the three jitter keys and reads it as given.
        val rtt = gson.fromJson("{\"min\":1,\"max\":3,\"avg\":2,\"mDev\":0.5}", Ping.PingInfo.PingSummary::class.java)
        assertEquals(0.5, rtt.mDev, 0.0)
    }

    @Test
    fun webAnalysisKeepsOptionalTimingAndError() {
        val gson = GsonFactory.create(listOf(WebAnalysis::class.java))
        // There is no timing key, only timingDelta with dns, and the error carries code -8 and no
        // description.
        val json = "{\"url\":\"http://127.0.0.1/\",\"width\":10,\"height\":20,\"timingDelta\":{\"dns\":4},\"error\":{\"code\":-8}}"
        val analysis = gson.fromJson(json, WebAnalysis::class.java)
        // An absent timing block stays null; optional blocks are not defaulted.
        assertNull(analysis.timing)
        assertEquals(4L, analysis.timingDelta!!.dns)
        // Error code -8 maps to WebErrorCode.Timeout.
        assertEquals(WebErrorCode.Timeout, analysis.error!!.code)
        // With no settings key the analysis falls back to WebAnalysisSettings.Default.
        assertEquals(WebAnalysisSettings.Default.maxWaitTimeMillis, analysis.settings.maxWaitTimeMillis)
        // toJsonString is the write path here, and reading its output must keep both timingDelta
        // and the error.
        val again = gson.fromJson(analysis.toJsonString(), WebAnalysis::class.java)
        // Keys absent from the first input, like load, come back as 0 after the round trip.
        assertEquals(0L, again.timingDelta!!.load)
        // A missing error description stays null through the round trip.
        assertNull(again.error!!.description)
    }

    @Test
    fun locationWritesOnlyPresentFieldsAndFallsBackOnAge() {
        // elapsedTime is one past the default maximum, so the location is too old by exactly one
        // unit.
        val stale = LocationReadable.fromJson("{\"latitude\":40.4168,\"longitude\":-3.7038,\"elapsedTime\":${WeplanLocationSettings.Default.maxElapsedTime + 1},\"client\":\"gms\"}")!!
        // Validity fails on age alone, since the coordinates are well formed.
        assertFalse(stale.isValid())
        assertFalse(stale.hasSpeed())
        // The client string gms maps to NetworkClient.Google and is written back as gms.
        assertEquals(NetworkClient.Google, stale.client)
        // toGeohash takes the number of characters to produce; the expected string is fixed by the
        // two coordinates.
        assertEquals("ezjmgtwu", stale.toGeohash(8))
        // Only keys with a value are written: no speed or provider was given, so neither appears.
        val json = JsonParser.parseString(stale.toJsonString()).asJsonObject
        assertFalse(json.has("speed"))
        assertFalse(json.has("provider"))
        assertEquals("gms", json["client"].asString)
    }

    @Test
    fun serviceStateOmitsDefaultNrInfo() {
        val gson = GsonFactory.create(listOf(ServiceStateSnapshot::class.java))
        // data_nr_state 3 reads as NrState.Connected, and bandwidth_list reads as a plain int
        // list.
        val state = gson.fromJson("{\"data_nr_state\":3,\"bandwidth_list\":[5,10]}", ServiceStateSnapshot::class.java)
        assertEquals(NrState.Connected, state.nrState)
        assertEquals(listOf(5, 10), state.bandwidthList)
        // With no data_nr_info in the input, the default NR info is left out of the output.
        val json = JsonParser.parseString(gson.toJson(state, ServiceStateSnapshot::class.java)).asJsonObject
        assertFalse(json.has("data_nr_info"))
        // Any non-default NR info, here only nrAvailable true, is written.
        val nr = gson.fromJson("{\"data_nr_info\":{\"nrAvailable\":true}}", ServiceStateSnapshot::class.java)
        assertTrue(JsonParser.parseString(gson.toJson(nr, ServiceStateSnapshot::class.java)).asJsonObject.has("data_nr_info"))
    }

    @Test
    fun wifiDataDerivesBandAndKeepsPerformanceOnlyWhenComplete() {
        val gson = GsonFactory.create(listOf(WifiData::class.java))
        // Frequency is 5180 and all four performance counters are present; there is no ssid and no
        // average fields.
        val wifi = gson.fromJson("{\"frequency\":5180,\"linkSpeed\":100,\"rssi\":-60,\"performance\":{\"rxSuccess\":1,\"txSuccess\":2,\"txBad\":3,\"txRetries\":4}}", WifiData::class.java)
        // Band and channel come from the frequency: 5180 MHz is in the 5 GHz band, and (5180 -
        // 5000) / 5 gives channel 36.
        assertEquals(WifiBand.Band5, wifi.getBand())
        assertEquals(36, wifi.channel)
        // All four counters are present, so getCounters is not null.
        assertEquals(4L, wifi.getCounters()!!.txRetries)
        // No average fields were given, so getAverages is null rather than partly filled.
        assertNull(wifi.getAverages())
        val json = JsonParser.parseString(gson.toJson(wifi, WifiData::class.java)).asJsonObject
        // An absent ssid is not written.
        assertFalse(json.has("ssid"))
        // The derived band is written as an int, 2 for Band5.
        assertEquals(2, json["band"].asInt)
        assertTrue(json["performance"].asJsonObject.has("txBad"))
    }

    @Test
    fun sensorEventsAndConnectedDevicesGoThroughTheirListSerializers() {
        // SensorEventInfo parses a whole JSON array of events, each with its nested sensor
        // description.
        val events = SensorEventInfo.fromJson("[{\"timestamp\":1,\"elapsedTime\":2,\"timezone\":\"UTC\",\"accuracy\":3,\"values\":[1.5]," +
            "\"sensor\":{\"reportingMode\":0,\"fifoMaxEventCount\":0,\"minDelay\":0,\"fifoReservedEventCount\":0,\"typeName\":\"a\"," +
            "\"vendor\":\"v\",\"resolution\":0.1,\"name\":\"n\",\"type\":1,\"power\":0.2,\"maxDelay\":0,\"version\":1,\"maximumRange\":10}}]")
        assertFalse(events[0].isValid())
        // The parsed timestamp comes from elapsedTime (2), not from the timestamp key (1).
        assertEquals(2L, events[0].timestamp)
        // SensorEventInfo.toJson writes the list back as an array; the first event keeps
        // elapsedTime and gains no timestampMillis key.
        val written = JsonParser.parseString(SensorEventInfo.toJson(events)).asJsonArray[0].asJsonObject
        assertTrue(written.has("elapsedTime"))
        assertFalse(written.has("timestampMillis"))

        // ConnectedDevice has its own list parser.
        val devices = ConnectedDevice.parseList("[{\"ip\":\"192.168.0.2\",\"mac\":\"aa\"}]")
        assertEquals("aa", devices[0].mac)
        // The output equals the input exactly, so keys come out as ip then mac and nothing is
        // added.
        assertEquals("[{\"ip\":\"192.168.0.2\",\"mac\":\"aa\"}]", ConnectedDevice.toJson(devices))
        // A null input gives an empty list.
        assertTrue(ConnectedDevice.parseList(null).isEmpty())
    }

    @Test
    fun scanWifiSnapshotCountsTheListWhenNoTotalIsStored() {
        val gson = GsonFactory.create(listOf(ScanWifiSnapshot::class.java))
        // There is no totalWifiCount, mobilityStatus, wifiData or location, and the second scan
        // entry has only a frequency.
        val json = "{\"timestamp\":7,\"timezone\":\"UTC\",\"wifiScanList\":[{\"frequency\":2437,\"rssi\":-50,\"ssid\":\"a\",\"capabilities\":3},{\"frequency\":5180}]}"
        val snapshot = gson.fromJson(json, ScanWifiSnapshot::class.java)
        // With no stored total the count falls back to the list size, 2.
        assertEquals(2, snapshot.totalWifiCount)
        // An absent mobility status reads as UNKNOWN and, below, is written as the string unknown.
        assertEquals(MobilityStatus.UNKNOWN, snapshot.mobilityStatus)
        assertNull(snapshot.wifiData)
        // Channel 6 follows from 2437 MHz: (2437 - 2407) / 5.
        assertEquals(6, snapshot.scanWifiList[0].getChannel())
        val written = JsonParser.parseString(gson.toJson(snapshot, ScanWifiSnapshot::class.java)).asJsonObject
        assertEquals("unknown", written["mobilityStatus"].asString)
        assertFalse(written.has("location"))
        // The read takes the parsed JsonElement rather than a string and goes through the same
        // adapter.
        val again = gson.fromJson(written, ScanWifiSnapshot::class.java)
        assertEquals("a", again.scanWifiList[0].ssid)
        // The sparse second entry keeps venueName null after the round trip.
        assertNull(again.scanWifiList[1].venueName)
    }

    @Test
    fun storedAnalyticsEventSkipsParamsOfUnknownType() {
        // The first param has type float and no value; the second is a string param with value v.
        val stored = "{\"name\":\"e\",\"params\":[{\"type\":\"float\",\"key\":\"f\"},{\"type\":\"string\",\"key\":\"s\",\"value\":\"v\"}],\"timestamp\":1}"
        // DeserializedEvent wraps the stored JsonObject as an event.
        val event = SdkAnalyticsEventSerializer.DeserializedEvent(JsonParser.parseString(stored).asJsonObject)
        // The remote serializer is called directly with null type and context, and needs neither
        // for this input.
        val sent = RemoteAnalyticsEventSerializer().serialize(event, null, null).asJsonObject
        // Params become a flat key-to-value object, and the float param without a value is
        // dropped, leaving only s.
        assertEquals("{\"s\":\"v\"}", sent["params"].toString())
    }
}
