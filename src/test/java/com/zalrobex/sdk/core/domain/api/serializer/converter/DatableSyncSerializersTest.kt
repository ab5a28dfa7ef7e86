package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.api.serializer.fake
import com.zalrobex.sdk.core.domain.api.serializer.toJson
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AggregatedAppCellTrafficSyncable
import com.zalrobex.weplansdk.AggregatedAppUsageSyncable
import com.zalrobex.weplansdk.App
import com.zalrobex.weplansdk.AppCellTraffic
import com.zalrobex.weplansdk.AppStatsSyncable
import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.BatteryStatusSyncable
import com.zalrobex.weplansdk.CellDataSyncable
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.LocationGroupSyncable
import com.zalrobex.weplansdk.LteCellIdentity
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.NetworkDevicesSyncable
import com.zalrobex.weplansdk.NetworkType
import com.zalrobex.weplansdk.PhoneCallSyncable
import com.zalrobex.weplansdk.ScanWifiSyncable
import com.zalrobex.weplansdk.WifiData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone
import java.util.UUID

/** The serializers built on DatableKpiSerializer (the cell identity serializers read android.os.Build): each record's keys, what is left out, nested objects and lists. */
@RunWith(RobolectricTestRunner::class)
class DatableSyncSerializersTest {

    private val date = WeplanDate(1_700_000_000_000L, "UTC")

    @Test
    fun appStatsRenamesTheStartAndLeavesOutWhatIsNotKnown() {
        val json = toJson(AppStatsSyncableSerializer(), fake<AppStatsSyncable>(
            "date" to date, "endDate" to WeplanDate(1_700_000_060_000L, "UTC"),
            "aggregation" to AppStatsSyncable.Aggregation.Weekly, "type" to AppStatsSyncable.Type.Data,
            "uid" to 10123, "appName" to "Maps", "appPackage" to "a.maps", "installType" to App.InstallType.User,
            "data" to fake<AppStatsSyncable.Data>("connection" to ConnectionType.WIFI, "isRoaming" to null,
                "isMetered" to true, "bytesIn" to 300L, "packetsIn" to 4L),
            "usage" to null))

        // the date fields and a time-based uuid whose time is the record's date
        assertEquals(date.millis, json["timestampStart"].asLong)
        assertFalse(json.has("timestamp"))
        assertEquals(TimeZone.getDefault().id, json["timezone"].asString)
        val uuid = UUID.fromString(json["uuid"].asString)
        assertEquals(1, uuid.version())
        assertEquals(date.millis, (uuid.timestamp() - 0x01B21DD213814000L) / 10_000)

        assertEquals(1_700_000_060_000L, json["timestampEnd"].asLong)
        assertEquals(1, json["aggregation"].asInt)
        assertEquals(1, json["type"].asInt)
        assertEquals(1, json["appInstallType"].asInt)
        val data = json["data"].asJsonObject
        assertEquals(2, data["connection"].asInt)
        assertFalse(data.has("isRoaming"))
        assertTrue(data["isMetered"].asBoolean)
        assertEquals(300L, data["bytesIn"].asLong)
        assertEquals(4L, data["packetsIn"].asLong)
        assertFalse(json.has("usage"))
    }

    @Test
    fun appStatsUsageWritesTheForegroundTimeBesideItsTotal() {
        val json = toJson(AppStatsSyncableSerializer(), fake<AppStatsSyncable>("date" to date, "endDate" to date,
            "usage" to fake<AppStatsSyncable.Usage>("timeInForeground" to 5000L, "totalTimeInForeground" to 9000L, "lastTimeUsed" to date)))
        val usage = json["usage"].asJsonObject
        assertEquals(5000L, usage["timeForeground"].asLong)
        assertEquals(9000L, usage["totalTimeForeground"].asLong)
    }

    @Test
    fun batteryStatusWritesOnlyTheTimesAndCellsItHas() {
        val json = toJson(BatteryStatusSyncableSerializer(), fake<BatteryStatusSyncable>(
            "date" to date, "minBatteryPercentageLevel" to 20, "maxBatteryPercentageLevel" to 80,
            "chargingTimeInMillis" to null, "fullTimeInMillis" to 5_000L, "granularity" to 60,
            "cellCharging" to null, "cellFull" to null, "cellDischarging" to null, "cellNotCharging" to null))

        assertEquals(20, json["minBattery"].asInt)
        assertEquals(80, json["maxBattery"].asInt)
        assertFalse(json.has("chargingTime"))
        assertEquals(5_000L, json["fullTime"].asLong)
        assertEquals(60, json["granularity"].asInt)
        listOf("cellCharging", "cellFull", "cellDischarging", "cellNotCharging").forEach { assertFalse(it, json.has(it)) }
    }

    @Test
    fun appUsageWritesTheWifiProviderByItsIpRange() {
        fun usage(wifi: Boolean, ipId: Int) = toJson(AggregatedAppUsageSyncableSerializer(), fake<AggregatedAppUsageSyncable>(
            "date" to date, "mnc" to 7, "hasUsageStatsPermission" to true, "hasWifiConsumption" to wifi,
            "idIpRange" to ipId, "providerIpRange" to "Provider", "ipRangeStart" to "10.0.0.0", "ipRangeEnd" to "10.0.0.255",
            "appList" to listOf(fake<AppUsageDetail>("uid" to 10123, "packageName" to "a.maps"))))

        val unknownRange = usage(wifi = true, ipId = 0)
        assertEquals(0, unknownRange["ipId"].asInt)
        assertEquals("Unknown", unknownRange["wifiProvider"].asString)
        assertFalse(unknownRange.has("ipRange"))
        assertTrue(unknownRange["usagePermission"].asBoolean)
        assertEquals(10123, unknownRange["apps"].asJsonArray[0].asJsonObject["appUid"].asInt)

        val knownRange = usage(wifi = true, ipId = 3)
        assertEquals("Provider", knownRange["wifiProvider"].asString)
        assertEquals("10.0.0.0", knownRange["ipRange"].asJsonObject["start"].asString)
        assertEquals("10.0.0.255", knownRange["ipRange"].asJsonObject["end"].asString)

        val mobile = usage(wifi = false, ipId = 3)
        assertFalse(mobile.has("ipId") || mobile.has("wifiProvider"))
    }

    @Test
    fun appCellTrafficWritesTheIdentityOfAKnownCellAndTheProviderOnWifi() {
        fun traffic(type: CellType, connection: ConnectionType) = toJson(AggregatedAppCellTrafficSyncableSerializer(),
            fake<AggregatedAppCellTrafficSyncable>("date" to date, "granularity" to 15, "connectionType" to connection,
                "cellId" to 99L, "cellType" to type, "cellIdentity" to fake<LteCellIdentity>("ci" to 99, "tac" to 5),
                "providerIpRange" to "Provider",
                "appList" to listOf(fake<AppCellTraffic>("appUid" to 10123, "bytesIn" to 50L,
                    "networkType" to NetworkType(13, CoverageType.COVERAGE_ON)))))

        val lte = traffic(CellType.LTE, ConnectionType.MOBILE)
        assertEquals(4, lte["cellType"].asInt)
        assertEquals(99L, lte["cellId"].asLong)
        assertTrue(lte["identity"].isJsonObject)
        assertFalse(lte.has("wifiProvider"))
        val app = lte["apps"].asJsonArray.single().asJsonObject
        assertEquals(10123, app["appUid"].asInt)
        assertEquals(13, app["networkType"].asInt)

        val unknownOnWifi = traffic(CellType.UNKNOWN, ConnectionType.WIFI)
        assertFalse(unknownOnWifi.has("identity"))
        assertEquals("Provider", unknownOnWifi["wifiProvider"].asString)
    }

    @Test
    fun cellDataLeavesOutUnsetValuesAndWifiDetailsOffWifi() {
        fun cellData(connection: ConnectionType, dbm: IntRange) = toJson(CellDataSyncableSerializer(), fake<CellDataSyncable>(
            "date" to date, "connection" to connection, "network" to NetworkType(13, CoverageType.COVERAGE_LIMITED),
            "cellData" to fake<CellDataSyncable.CellInfo>("cellId" to 42L, "type" to CellType.UNKNOWN,
                "date" to WeplanDate(0L), "userLocation" to null, "secondaryCellSignal" to null),
            "creationDate" to date, "bytesIn" to 1_000L,
            "wifiInfo" to fake<CellDataSyncable.WifiInfo>("rssi" to -60, "frequency" to null, "wifiProviderName" to "Provider"),
            "wifiRssiRange" to (-70..-50), "wifiPerformanceStats" to null, "cellDbmRange" to dbm))

        val mobile = cellData(ConnectionType.MOBILE, -110..-90)
        assertEquals(42L, mobile["cellId"].asLong)
        assertFalse(mobile.has("cellTimestamp"))
        assertEquals(13, mobile["networkType"].asInt)
        assertEquals(1, mobile["coverageType"].asInt)
        assertEquals(1_000L, mobile["bytesIn"].asLong)
        assertFalse(mobile.has("wifiRssi") || mobile.has("wifiProvider") || mobile.has("wifiRssiRange"))
        assertEquals(-110, mobile["cellDbmRange"].asJsonObject["start"].asInt)
        assertEquals(-90, mobile["cellDbmRange"].asJsonObject["end"].asInt)
        assertFalse(mobile.has("identity") || mobile.has("secondaryCellDataList"))

        val wifi = cellData(ConnectionType.WIFI, Int.MIN_VALUE..-90)
        assertEquals(-60, wifi["wifiRssi"].asInt)
        assertFalse(wifi.has("wifiFrequency") || wifi.has("wifiProviderAsn"))
        assertEquals("Provider", wifi["wifiProvider"].asString)
        assertEquals(-50, wifi["wifiRssiRange"].asJsonObject["end"].asInt)
        assertFalse(wifi.has("cellDbmRange"))
    }

    @Test
    fun phoneCallLeavesOutAveragesItCouldNotTake() {
        val json = toJson(PhoneCallSyncableSerializer(), fake<PhoneCallSyncable>(
            "date" to date, "type" to PhoneCallSyncable.Type.Outgoing, "networkAtStart" to NetworkType(13, CoverageType.COVERAGE_ON),
            "networkAtEnd" to NetworkType(20, CoverageType.COVERAGE_ON), "averageDbm" to Double.NaN, "lteAverageDbm" to -95.5,
            "4gDurationInMillis" to 60_000L, "endDate" to WeplanDate(1_700_000_090_000L, "UTC"),
            "mobilityStart" to MobilityStatus.WALKING, "mobilityEnd" to MobilityStatus.IN_VEHICLE,
            "callStartCellData" to null, "callEndCellData" to null, "deviceSnapshot" to null,
            "wifiDataStart" to null, "wifiDataEnd" to null))

        assertEquals(2, json["type"].asInt)
        assertEquals(13, json["networkStart"].asInt)
        assertEquals(20, json["networkEnd"].asInt)
        assertFalse(json.has("averageDbm"))
        assertEquals(-95.5, json["averageDbmLte"].asDouble, 0.0)
        assertEquals(60_000L, json["duration4G"].asLong)
        assertEquals(1_700_000_090_000L, json["timestampEnd"].asLong)
        assertEquals("walking", json["mobilityStart"].asString)
        assertEquals("inVehicle", json["mobilityEnd"].asString)
        listOf("cellDataStart", "cellDataEnd", "device", "wifiStart", "wifiEnd").forEach { assertFalse(it, json.has(it)) }
    }

    @Test
    fun scanWifiWritesEveryScanAndTheLocationOnlyWhenKnown() {
        val scans = listOf(5180, 2437).map { fake<ScanWifiData>("frequency" to it, "rssi" to -70, "ssid" to "net$it") }
        fun scan(location: LocationReadable?) = toJson(ScanWifiSyncableSerializer(), fake<ScanWifiSyncable>(
            "date" to date, "scanWifiList" to scans, "wifiData" to null, "location" to location,
            "mobilityStatus" to MobilityStatus.STILL, "totalWifiCount" to 12))

        val noLocation = scan(null)
        val list = noLocation["wifiScanList"].asJsonArray
        assertEquals(listOf(5180, 2437), list.map { it.asJsonObject["frequency"].asInt })
        assertEquals("net2437", list[1].asJsonObject["ssid"].asString)
        assertFalse(noLocation.has("location") || noLocation.has("wifiData"))
        assertEquals("still", noLocation["mobilityStatus"].asString)
        assertEquals(12, noLocation["totalWifiCount"].asInt)

        val located = scan(fake<LocationReadable>("date" to date, "latitude" to 40.4, "longitude" to -3.7))
        assertEquals(40.4, located["location"].asJsonObject["latitude"].asDouble, 0.0)
    }

    @Test
    fun locationGroupWritesItsLocationsAsAList() {
        val json = toJson(LocationGroupSyncableSerializer(), fake<LocationGroupSyncable>(
            "date" to date, "mobility" to MobilityStatus.RUNNING,
            "locationList" to listOf(1.0, 2.0).map { fake<LocationReadable>("date" to date, "latitude" to it) }))

        assertEquals("running", json["mobility"].asString)
        assertEquals(listOf(1.0, 2.0), json["locations"].asJsonArray.map { it.asJsonObject["latitude"].asDouble })
    }

    @Test
    fun networkDevicesWritesTheDevicesAndLeavesOutWhatIsAbsent() {
        val json = toJson(NetworkDevicesSyncableSerializer(), fake<NetworkDevicesSyncable>(
            "date" to date, "wifiData" to fake<WifiData>("wifiSsid" to "home", "frequency" to 2437),
            "location" to null, "ip" to "192.168.1.20", "settings" to null,
            "connectedDeviceList" to listOf(fake<ConnectedDevice>("ip" to "192.168.1.1", "mac" to "aa:bb"))))

        assertEquals("192.168.1.20", json["ip"].asString)
        assertTrue(json["wifiData"].isJsonObject)
        assertEquals(1, json["devices"].asJsonArray.size())
        assertFalse(json.has("location") || json.has("settings"))
    }
}
