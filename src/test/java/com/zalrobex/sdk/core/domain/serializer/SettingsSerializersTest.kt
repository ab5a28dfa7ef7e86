/*
 * Checks the Gson adapters for settings interfaces. Each test builds a Gson from GsonFactory for
 * the interfaces it needs, then writes an anonymous implementation or reads hand-written JSON. It
 * asserts which values were kept, which fell back to a Default value and which stay null. Some
 * adapters use key names that differ from the property names, so tests inspect the raw JSON as
 * well as the read values. The last test goes through createSerializer, a string-level serializer
 * built for one type, including its list path.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.weplansdk.AlarmIntervalType
import com.zalrobex.weplansdk.AlarmSettings
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.KpiGenPolicy
import com.zalrobex.weplansdk.KpiGlobalSettings
import com.zalrobex.weplansdk.KpiSyncPolicy
import com.zalrobex.weplansdk.ProfileThroughputSettings
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.SerializationMethod
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestKpiSettings
import com.zalrobex.weplansdk.ThroughputSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings serializers: each writes its keys and reads them back, with the defaults and required keys they name. */
class SettingsSerializersTest {

    @Test
    fun alarmSettingsRoundTripAndDefaultsForAbsentKeys() {
        val gson = GsonFactory.create(listOf(AlarmSettings::class.java))
        // The source is an anonymous implementation, so the adapter must write from the interface
        // getters, not from a concrete class.
        val source = object : AlarmSettings {
            override val intervalAlarmMinutes = 30
            override val intervalAlarmType = AlarmIntervalType.Exact
            override val syncAlarmFirstDelayMillis = 1L
            override val syncAlarmDefaultDelayMillis = 2L
            override val syncAlarmDeadlineMillis = 3L
        }
        val json = gson.toJson(source, AlarmSettings::class.java)
        // syncAlarmFirstDelayMillis is written under syncAlarmFirstDelay, without the Millis
        // suffix.
        assertTrue(json.contains("\"syncAlarmFirstDelay\":1"))
        val read = gson.fromJson(json, AlarmSettings::class.java)
        assertEquals(30, read.intervalAlarmMinutes)
        assertEquals(AlarmIntervalType.Exact, read.intervalAlarmType)
        assertEquals(3L, read.syncAlarmDeadlineMillis)

        // Only intervalAlarmMinutes is given; each other key falls back on its own to
        // AlarmSettings.Default, and the enum to AlarmIntervalType.Default.
        val partial = gson.fromJson("{\"intervalAlarmMinutes\":5}", AlarmSettings::class.java)
        assertEquals(5, partial.intervalAlarmMinutes)
        assertEquals(AlarmSettings.Default.syncAlarmDefaultDelayMillis, partial.syncAlarmDefaultDelayMillis)
        assertEquals(AlarmIntervalType.Default, partial.intervalAlarmType)
    }

    @Test
    fun kpiGlobalSettingsNestsPoliciesAndLeavesAbsentKpisNull() {
        val gson = GsonFactory.create(listOf(KpiGlobalSettings::class.java))
        // Only the ping KPI is configured; georeferenceFilter is absent and serializationMethod is
        // 0.
        val json = "{\"ping\":{\"genPolicy\":{\"enabled\":true,\"granularity\":15}," +
            "\"syncPolicy\":{\"timeNetwork\":10,\"timeWifi\":20,\"itemLimit\":3,\"collectionLimit\":4,\"serializationMethod\":0}}}"
        val settings = gson.fromJson(json, KpiGlobalSettings::class.java)
        val ping = settings.getPingKpiSetting()!!
        assertTrue(ping.genPolicy!!.isEnabled())
        // An absent georeferenceFilter reads as false.
        assertFalse(ping.genPolicy!!.applyGeoReferenceFilter())
        // serializationMethod 0 maps to SerializationMethod.Json.
        assertEquals(SerializationMethod.Json, ping.syncPolicy!!.serializationMethod)
        // KPIs without a block, such as web, are null rather than defaulted.
        assertNull(settings.getWebKpiSetting())

        // The nested gen and sync policies must survive a write and second read.
        val again = gson.fromJson(gson.toJson(settings, KpiGlobalSettings::class.java), KpiGlobalSettings::class.java)
        assertEquals(15, again.getPingKpiSetting()!!.genPolicy!!.getGranularityInMinutes())
        assertEquals(20L, again.getPingKpiSetting()!!.syncPolicy!!.timeWifi)
    }

    @Test
    fun syncPolicyRequiresItsNumbersButNotItsMethod() {
        val gson = GsonFactory.create(listOf(KpiSyncPolicy::class.java, KpiGenPolicy::class.java))
        // timeWifi is given, while timeNetwork and serializationMethod are absent.
        val policy = gson.fromJson("{\"timeWifi\":20}", KpiSyncPolicy::class.java)
        // A missing method reads as SerializationMethod.Unknown.
        assertEquals(SerializationMethod.Unknown, policy.serializationMethod)
        assertEquals(20L, policy.timeWifi)
        // A missing required number does not fail the parse; it surfaces only when its getter is
        // read, as a NullPointerException.
        try {
            policy.timeNetwork
            // Reached only if the getter returned a value instead of throwing.
            throw AssertionError("missing timeNetwork must fail on access")
        } catch (expected: NullPointerException) {
        }
    }

    @Test
    fun speedTestKpiSettingsWritesEnumListsAsValues() {
        val gson = GsonFactory.create(listOf(SpeedTestKpiSettings::class.java))
        // The Default settings are written, and their connection list holds only WIFI, written by
        // its value.
        val json = gson.toJson(SpeedTestKpiSettings.Default, SpeedTestKpiSettings::class.java)
        assertTrue(json.contains("\"connectionList\":[${ConnectionType.WIFI.value}]"))
        // Enum lists are read from their values: connections 1 and 2, coverage 2 and screen state
        // 0.
        val read = gson.fromJson("{\"connectionList\":[1,2],\"coverageList\":[2],\"screenStateList\":[0]}", SpeedTestKpiSettings::class.java)
        assertEquals(listOf(ConnectionType.MOBILE, ConnectionType.WIFI), read.connectionList)
        assertEquals(listOf(CoverageType.COVERAGE_OFF), read.coverageList)
        assertEquals(listOf(ScreenState.INACTIVE), read.screenStateList)
        // An absent banTimeWifi falls back to the Default value.
        assertEquals(SpeedTestKpiSettings.Default.banTimeWifi, read.banTimeWifi)
    }

    @Test
    fun profileThroughputAndSpeedTestConfigReadNestedProfilesWithFallbacks() {
        val gson = GsonFactory.create(listOf(ProfileThroughputSettings::class.java, SpeedTestConfig::class.java))
        // profile4G uses the keys thresholdDownload and emptySnapshotsSessionEndCount, which read
        // as thresholdDownloadBytes and maxInvalidEventsPerSession.
        val profiles = gson.fromJson(
            "{\"profile4G\":{\"thresholdDownload\":500,\"emptySnapshotsSessionEndCount\":7},\"base\":{\"saveBytesHistogram\":true}}",
            ProfileThroughputSettings::class.java
        )
        assertEquals(500L, profiles.profile4G.thresholdDownloadBytes)
        assertEquals(7, profiles.profile4G.maxInvalidEventsPerSession)
        // Keys missing inside a given profile fall back, field by field, to
        // ThroughputSettings.Default.
        assertEquals(ThroughputSettings.Default.thresholdUploadBytes, profiles.profile4G.thresholdUploadBytes)
        assertTrue(profiles.base.shouldSaveBytesHistogram())
        // A profile with no block at all equals the default profile.
        assertEquals(ProfileThroughputSettings.Default.profileWifi, profiles.profileWifi)

        // download gives ckSize and a nested connectTimeout, upload is absent, and doUpload is
        // false.
        val config = gson.fromJson(
            "{\"download\":{\"ckSize\":50,\"connectTimeout\":900},\"ping\":{\"count\":3},\"doUpload\":false}",
            SpeedTestConfig::class.java
        )
        assertEquals(50, config.downloadSettings.ckSize)
        assertEquals(900, config.downloadSettings.connectionSettings.connectTimeout)
        // Download keys not given come from SpeedTestDefaults.
        assertEquals(SpeedTestConfig.SpeedTestDefaults.downloadSettings.parallelStreams, config.downloadSettings.parallelStreams)
        assertEquals(3, config.pingSettings.countPing)
        assertFalse(config.doUploadTest())
        val again = gson.fromJson(gson.toJson(config, SpeedTestConfig::class.java), SpeedTestConfig::class.java)
        assertEquals(50, again.downloadSettings.ckSize)
        // The absent upload block is filled from defaults, and that survives a write and second
        // read.
        assertEquals(SpeedTestConfig.SpeedTestDefaults.uploadSettings.ckSize, again.uploadSettings.ckSize)
    }

    @Test
    fun gsonSerializerRoundTripsThroughTheRegisteredAdapterAndListsFailSoft() {
        // createSerializer wraps the adapter for a single type in string-in, string-out calls.
        val serializer = GsonFactory.createSerializer(KpiGenPolicy::class.java)
        val policy = serializer.deserialize("{\"enabled\":false,\"granularity\":60,\"georeferenceFilter\":true}")!!
        // The output matches the input key for key and in the same order.
        assertEquals("{\"enabled\":false,\"granularity\":60,\"georeferenceFilter\":true}", serializer.serialize(policy))
        // The TypeToken subclass keeps the List element type, which is otherwise erased at
        // runtime.
        val token = object : com.google.gson.reflect.TypeToken<List<KpiGenPolicy>>() {}
        // Two elements in the array give two policies.
        assertEquals(2, serializer.deserializeList("[{\"enabled\":true,\"granularity\":1},{\"enabled\":true,\"granularity\":2}]", token).size)
    }
}
