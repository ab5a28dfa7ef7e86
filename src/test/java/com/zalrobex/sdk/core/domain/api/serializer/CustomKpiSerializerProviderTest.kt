/*
 * Checks that CustomKpiSerializerProvider gives each KPI the record type and serializer class that
 * belong to it, and returns the same info object on a repeated call. The same test checks that a
 * generic KPI gets a serializer that writes nothing. The last test serializes a fake battery sync
 * event with SdkSyncEventSerializer and reads the resulting JSON back. The records are proxies
 * built by fake and toJson from the sync fakes in the same package.
 */
package com.zalrobex.sdk.core.domain.api.serializer

import com.zalrobex.sdk.core.domain.api.serializer.converter.AggregatedAppCellTrafficSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.AggregatedAppUsageSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.AppStatsSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.BatteryStatusSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.CellDataSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.GlobalThroughputSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.IndoorDataSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.LocationCellSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.LocationGroupSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.NetworkDevicesSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.NetworkPingInfoSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.PhoneCallSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.ScanWifiSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.SpeedTestInfoSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.VideoInfoSyncableSerializer
import com.zalrobex.sdk.core.domain.api.serializer.converter.WebInfoSyncableSerializer
import com.zalrobex.sdk.core.repository.server.serializer.SdkSyncEventSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AggregatedAppCellTrafficSyncable
import com.zalrobex.weplansdk.AggregatedAppUsageSyncable
import com.zalrobex.weplansdk.AppStatsSyncable
import com.zalrobex.weplansdk.BatteryStatusSyncable
import com.zalrobex.weplansdk.CellDataSyncable
import com.zalrobex.weplansdk.GlobalThroughputSyncable
import com.zalrobex.weplansdk.IndoorDataSyncable
import com.zalrobex.weplansdk.KpiMetadata
import com.zalrobex.weplansdk.LocationCellSyncable
import com.zalrobex.weplansdk.LocationGroupSyncable
import com.zalrobex.weplansdk.NetworkDevicesSyncable
import com.zalrobex.weplansdk.NetworkPingInfoSyncable
import com.zalrobex.weplansdk.PhoneCallSyncable
import com.zalrobex.weplansdk.ScanWifiSyncable
import com.zalrobex.weplansdk.SdkSyncEvent
import com.zalrobex.weplansdk.SpeedTestInfoSyncable
import com.zalrobex.weplansdk.Syncable
import com.zalrobex.weplansdk.VideoInfoSyncable
import com.zalrobex.weplansdk.WebInfoSyncable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomKpiSerializerProviderTest {

    @Test
    fun eachKpiGetsTheSerializerOfItsRecordType() {
        // Each KPI maps to a pair: the interface of its records and the class of the serializer it
        // should get. A KPI left out of this map is not checked.
        val expected: Map<KpiMetadata<*, *>, Pair<Class<*>, Class<*>>> = mapOf(
            KpiMetadata.AppCellTrafficKpi to (AggregatedAppCellTrafficSyncable::class.java to AggregatedAppCellTrafficSyncableSerializer::class.java),
            KpiMetadata.AppStatsKpi to (AppStatsSyncable::class.java to AppStatsSyncableSerializer::class.java),
            KpiMetadata.AppUsageKpi to (AggregatedAppUsageSyncable::class.java to AggregatedAppUsageSyncableSerializer::class.java),
            KpiMetadata.BatteryStatusKpi to (BatteryStatusSyncable::class.java to BatteryStatusSyncableSerializer::class.java),
            KpiMetadata.CellDataKpi to (CellDataSyncable::class.java to CellDataSyncableSerializer::class.java),
            KpiMetadata.GlobalThroughputKpi to (GlobalThroughputSyncable::class.java to GlobalThroughputSyncableSerializer::class.java),
            KpiMetadata.IndoorKpi to (IndoorDataSyncable::class.java to IndoorDataSyncableSerializer::class.java),
            KpiMetadata.LocationGroupKpi to (LocationGroupSyncable::class.java to LocationGroupSyncableSerializer::class.java),
            KpiMetadata.LocationCellKpi to (LocationCellSyncable::class.java to LocationCellSyncableSerializer::class.java),
            KpiMetadata.NetworkDevicesKpi to (NetworkDevicesSyncable::class.java to NetworkDevicesSyncableSerializer::class.java),
            KpiMetadata.PhoneCallKpi to (PhoneCallSyncable::class.java to PhoneCallSyncableSerializer::class.java),
            KpiMetadata.PingKpi to (NetworkPingInfoSyncable::class.java to NetworkPingInfoSyncableSerializer::class.java),
            KpiMetadata.ScanWifiKpi to (ScanWifiSyncable::class.java to ScanWifiSyncableSerializer::class.java),
            KpiMetadata.VideoKpi to (VideoInfoSyncable::class.java to VideoInfoSyncableSerializer::class.java),
            KpiMetadata.WebKpi to (WebInfoSyncable::class.java to WebInfoSyncableSerializer::class.java),
            KpiMetadata.SpeedTestKpi to (SpeedTestInfoSyncable::class.java to SpeedTestInfoSyncableSerializer::class.java),
        )
        expected.forEach { (kpi, classes) ->
            @Suppress("UNCHECKED_CAST")
            val info = CustomKpiSerializerProvider.getSerializer(kpi as KpiMetadata<*, Syncable>)
            // The KPI's toString is the failure message, so a failing assertion names the KPI that
            // failed.
            assertEquals(kpi.toString(), classes.first, info.clazz)
            // This compares the concrete class of the serializer that was returned, not the
            // serializer instance.
            assertEquals(kpi.toString(), classes.second, info.getSerializer().javaClass)
            // chosen once and reused
            assertSame(info, CustomKpiSerializerProvider.getSerializer(kpi))
        }
    }

    @Test
    fun aGenericKpiGetsNoBody() {
        // A GenericKpi named "custom" has no entry in the fixed mapping.
        val info = CustomKpiSerializerProvider.getSerializer(KpiMetadata.GenericKpi("custom"))
        assertEquals(Syncable::class.java, info.clazz)
        // The test passes a null context and expects a null result, so the serializer writes no
        // body for such a record.
        assertNull(info.getSerializer().serialize(fake<Syncable>(), Syncable::class.java, null))
    }

    @Test
    fun aSyncEventCarriesItsKpiFieldsAndTheContextSections() {
        // Members of the fake that are not listed here, and the four cell values given as null,
        // answer as fakeOf describes.
        val battery = fake<BatteryStatusSyncable>("date" to WeplanDate(1_700_000_000_000L, "UTC"), "minBatteryPercentageLevel" to 15,
            "cellCharging" to null, "cellFull" to null, "cellDischarging" to null, "cellNotCharging" to null)
        // The sync, network and deviceInfo sections are not given here, so the proxy fills them
        // with nested fakes.
        val event = fake<SdkSyncEvent<BatteryStatusSyncable>>("data" to battery, "sdkVersion" to 355, "packageName" to "a.host")

        // toJson hands the serializer a context that throws on use, so the whole tree has to be
        // built by the serializer itself.
        val json = toJson(SdkSyncEventSerializer<SdkSyncEvent<BatteryStatusSyncable>, BatteryStatusSyncable>(KpiMetadata.BatteryStatusKpi), event)

        // The field minBatteryPercentageLevel is expected under the key "minBattery".
        assertEquals(15, json["minBattery"].asInt)
        // The timestamp is the date's millis, unchanged by the "UTC" zone that the date was built
        // with.
        assertEquals(1_700_000_000_000L, json["timestamp"].asLong)
        // Each section must come out as a JSON object, even when its values are only zero values
        // from the fake.
        listOf("sdk", "sync", "network", "app", "deviceInfo").forEach { assertTrue(it, json[it].isJsonObject) }
        assertEquals(355, json["sdk"].asJsonObject["sdkVersion"].asInt)
        assertEquals("a.host", json["app"].asJsonObject["packageName"].asString)
    }
}
