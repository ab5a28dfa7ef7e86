/*
 * Checks PreferencesPingSettingsDataSource over the Robolectric application's preferences. Before
 * any update, get() yields an empty URL list, zero count and ban time, and the default saveRecords
 * flag. After update() with a full PingSettings, every field reads back as given except the
 * interval, which loses its fraction of a millisecond.
 */
package com.zalrobex.sdk.core.repository.kpi.ping

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalrobex.sdk.core.repository.kpi.ping.datasource.PreferencesPingSettingsDataSource
import com.zalrobex.weplansdk.PingSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ping KPI's settings, kept in the SDK's preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PreferencesPingSettingsDataSourceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsReadZeroesAndTheDefaultFlagUntilUpdatedThenWhatWasStored() {
        // Built fresh on the test's application context, so the first get() shows the values the
        // source falls back to when nothing is stored.
        val dataSource = PreferencesPingSettingsDataSource(context)
        val before = dataSource.get()
        assertEquals(emptyList<String>(), before.urlList)
        assertEquals(listOf(0, 0), listOf(before.count, before.banTimeMinutes))
        assertEquals(PingSettings.Default.saveRecords, before.saveRecords)

        dataSource.update(object : PingSettings {
            override val urlList = listOf("127.0.0.1", "localhost")
            override val count = 8
            // 2.5004 s is 2500.4 ms; only the whole 2500 ms is kept, so the read below expects
            // exactly 2.5.
            override val intervalSeconds = 2.5004
            override val banTimeMinutes = 30
            override val saveRecords = true
            override val packetSize = 64
        })
        val read = dataSource.get()
        assertEquals(listOf("127.0.0.1", "localhost"), read.urlList)
        assertEquals(listOf(8, 30, true, 64), listOf(read.count, read.banTimeMinutes, read.saveRecords, read.packetSize))
        // Kept as whole milliseconds.
        assertEquals(2.5, read.intervalSeconds, 0.0)
    }
}
