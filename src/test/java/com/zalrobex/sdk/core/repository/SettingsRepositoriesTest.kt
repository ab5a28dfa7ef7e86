/*
 * Runs under Robolectric so each repository can persist through a SharedPreferences-backed
 * PreferenceDataSource made in setUp. The tests first read empty storage and expect the very same
 * default instances. They then save through one repository and read through a fresh one, so values
 * must come from storage. Data info and trigger settings are polled with waitFor until their
 * stored string appears before they are read back. Trigger callbacks are posted on the main
 * looper, which the test drains by hand.
 */
package com.zalrobex.sdk.core.repository

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings.DbmRanges
import com.zalrobex.sdk.core.repository.controller.data.info.PreferencesDataInfoSettingsRepository
import com.zalrobex.sdk.core.repository.controller.event.settings.EventConfigurationDataRepository
import com.zalrobex.sdk.core.repository.identity.temporal.PreferencesTemporalIdSettingsRepository
import com.zalrobex.sdk.core.repository.kpi.app.stats.DefaultAppStatsDateRepository
import com.zalrobex.sdk.core.repository.kpi.cell.data.PreferencesManagerCellDataSettingsRepository
import com.zalrobex.sdk.core.repository.kpi.indoor.PreferencesIndoorSettingsRepository
import com.zalrobex.sdk.core.repository.kpi.network.devices.PreferencesNetworkDevicesKpiSettingsRepository
import com.zalrobex.sdk.core.repository.kpi.web.PreferencesWebSettingsRepository
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AppStatsSettings
import com.zalrobex.weplansdk.CellDataSettings
import com.zalrobex.weplansdk.DataInfoSettings
import com.zalrobex.weplansdk.IndoorBaseSettings
import com.zalrobex.weplansdk.IndoorSettings
import com.zalrobex.weplansdk.NetworkDevicesSettings
import com.zalrobex.weplansdk.PreferenceDataSource
import com.zalrobex.weplansdk.SensorAcquisitionSettings
import com.zalrobex.weplansdk.SharedPreferencesDataSource
import com.zalrobex.weplansdk.TemporalIdSettings
import com.zalrobex.weplansdk.TriggerSettings
import com.zalrobex.weplansdk.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings repositories keep their settings in SharedPreferences and fall back to their defaults. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsRepositoriesTest {

    /**
     * Recreated before each test.
     */
    private lateinit var prefs: PreferenceDataSource

    @Before
    fun setUp() {
        prefs = SharedPreferencesDataSource(ApplicationProvider.getApplicationContext())
    }

    /**
     * Polls the condition every 10 ms for up to 3 seconds, then asserts it once more so a timeout
     * fails on the final state.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 3_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun emptyStorageGivesEachRepositoryItsDefaults() {
        // assertSame: an empty store yields the shared default object itself, not an equal copy.
        assertSame(DataInfoSettings.DataInfoSettingsDefaults, PreferencesDataInfoSettingsRepository(prefs).getSettings())
        assertSame(TemporalIdSettings.Default, PreferencesTemporalIdSettingsRepository(prefs).settings)
        assertSame(NetworkDevicesSettings.Default, PreferencesNetworkDevicesKpiSettingsRepository(prefs).getSettings())
        assertSame(CellDataSettings.Default, PreferencesManagerCellDataSettingsRepository(prefs).getSettings())
        assertSame(WebSettings.Default, PreferencesWebSettingsRepository(prefs).getSettings())
        val indoor = PreferencesIndoorSettingsRepository(prefs).getSettings()
        assertSame(IndoorBaseSettings.Default, indoor.indoorSettings)
        assertSame(SensorAcquisitionSettings.Default, indoor.sensorSettings)
        val stats = DefaultAppStatsDateRepository(prefs)
        assertSame(AppStatsSettings.Default, stats.getSettings())
        // Dates never saved read as 0 millis.
        assertEquals(0L, stats.usageMonthly().millis)
        assertEquals(0L, PreferencesWebSettingsRepository(prefs).getLastAnalysisDate().millis)
    }

    @Test
    fun savedSettingsAreReadBackByANewRepository() {
        // Saved with one instance and read with a new one, so the value must come from
        // preferences.
        PreferencesTemporalIdSettingsRepository(prefs).saveSettings(object : TemporalIdSettings {
            override val realAccountInfoEnabled = true
            override val canUseTemporalId = false
            override val validDays = 3
        })
        val temporal = PreferencesTemporalIdSettingsRepository(prefs).settings
        assertTrue(temporal.realAccountInfoEnabled)
        assertEquals(3, temporal.validDays)

        PreferencesNetworkDevicesKpiSettingsRepository(prefs).setSettings(object : NetworkDevicesSettings {
            override fun getDelay() = 5L
            override fun getTimeout() = 7
        })
        assertEquals(5L, PreferencesNetworkDevicesKpiSettingsRepository(prefs).getSettings().getDelay())

        PreferencesIndoorSettingsRepository(prefs).setSettings(object : IndoorSettings {
            override val indoorSettings = object : IndoorBaseSettings { override val wifiScanBanTime = 99L }
            override val sensorSettings = object : SensorAcquisitionSettings {
                override val lockTimeInMillis = 1L
                override val sensorTypeList = listOf("a", "b")
                override val waitTimeInMillis = 2L
            }
        })
        val indoor = PreferencesIndoorSettingsRepository(prefs).getSettings()
        assertEquals(99L, indoor.indoorSettings.wifiScanBanTime)
        assertEquals(listOf("a", "b"), indoor.sensorSettings.sensorTypeList)

        val stats = DefaultAppStatsDateRepository(prefs)
        // saveStatsDates takes four dates, and usageWeekly returns the third one, 3.
        stats.saveStatsDates(WeplanDate(1L), WeplanDate(2L), WeplanDate(3L), WeplanDate(4L))
        assertEquals(3L, DefaultAppStatsDateRepository(prefs).usageWeekly().millis)

        val data = PreferencesDataInfoSettingsRepository(prefs)
        data.setSettings(object : DataInfoSettings {
            override val isDeleteOld = false
            override val validDays = 11
        })
        // Waits until the DataInfoSettings key holds a string before a new repository reads it.
        waitFor { prefs.getStringPreference("DataInfoSettings").isNotEmpty() }
        assertEquals(11, PreferencesDataInfoSettingsRepository(prefs).getSettings().validDays)
    }

    @Test
    fun cellDataRangesKeepOnlyTheStoredBoundaries() {
        // Delegates to Default and overrides only the LTE thresholds, with two ranges.
        PreferencesManagerCellDataSettingsRepository(prefs).setSettings(object : CellDataSettings by CellDataSettings.Default {
            override val lteDbmRangeThresholds = DbmRanges(listOf(-120..-101, -100..-80))
        })
        val lte = PreferencesManagerCellDataSettingsRepository(prefs).getSettings().lteDbmRangeThresholds
        // Two stored ranges come back as four: the space below -120 and above -80 is filled as
        // Int.MIN_VALUE..-121 and -79..Int.MAX_VALUE.
        assertEquals(listOf(Int.MIN_VALUE..-121, -120..-101, -100..-80, -79..Int.MAX_VALUE), lte.toList())
        assertEquals(1, PreferencesManagerCellDataSettingsRepository(prefs).getSettings().nrDbmRangeThresholds.size)
    }

    @Test
    fun triggerCallbacksGetTheCurrentSettingsAndEachChange() {
        val repository = EventConfigurationDataRepository(prefs)
        val seen = mutableListOf<TriggerSettings>()
        // The callback also receives the current settings, not only later changes.
        repository.addCallback { seen.add(it) }
        // Idling the main looper inside the poll runs the first, posted callback.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); seen.isNotEmpty() }
        // With nothing stored, the first value is the DefaultTriggerSettings object.
        assertSame(EventConfigurationDataRepository.DefaultTriggerSettings, seen[0])

        repository.saveTriggerSettings(object : TriggerSettings {
            override fun isScanWifiTriggerAvailable() = false
            override fun isBadAccuracyTriggerAvailable() = true
        })
        // The change reaches the callback without idling the looper, so seen[1] exists right after
        // saving.
        assertFalse(seen[1].isScanWifiTriggerAvailable())
        // Storage can lag the callback, so the test waits for the TriggerSettings key before
        // reading through a new repository.
        waitFor { prefs.getStringPreference("TriggerSettings").isNotEmpty() }
        assertFalse(EventConfigurationDataRepository(prefs).getTriggerSettings().isScanWifiTriggerAvailable())
    }
}
