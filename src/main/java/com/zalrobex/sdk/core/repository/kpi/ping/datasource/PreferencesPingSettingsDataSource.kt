/*
 * Stores ping settings as separate typed preference entries and rebuilds them as a PingSettings
 * snapshot. update writes each field under its own key, storing the URL list as a JSON array and
 * converting the interval from seconds to milliseconds. get builds a PreferencePingSettings that
 * reads every key once, in its constructor. The preferences manager is fetched lazily from
 * DatabaseProvider, so the context is only used when update or get first runs.
 */
package com.zalrobex.sdk.core.repository.kpi.ping.datasource

import android.content.Context

import com.zalrobex.weplansdk.DatabaseProvider
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.PingSettings
import com.zalrobex.weplansdk.PingSettingsDataSource
import com.zalrobex.weplansdk.PreferenceDataSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PreferencesPingSettingsDataSource(context: Context) : PingSettingsDataSource<PreferencesPingSettingsDataSource.PreferencePingSettings> {

    companion object {
        private const val PING_URL_LIST_FIELD = "ping_url_list"
        private const val PING_COUNT_FIELD = "ping_count"
        private const val PING_INTERVAL_FIELD = "ping_interval_millis"
        private const val PING_BAN_TIME_FIELD = "ping_ban_time"
        private const val PING_SAVE_RECORDS_FIELD = "ping_save_records"
        private const val PING_PACKET_SIZE_FIELD = "ping_packet_size"

        private val gsonValue: Gson by lazy { GsonFactory.create(emptyList()) }
    }

    private val preferencesManager by lazy { DatabaseProvider.getPreferencesManager(context) }

    override fun update(pingSettings: PingSettings) {
        // The explicit List<String> type token fixes the element type of the array written here,
        // which PreferencePingSettings parses back with the same token.
        preferencesManager.saveStringPreference(PING_URL_LIST_FIELD, gsonValue.toJson(pingSettings.urlList, object: TypeToken<List<String>>(){}.type))
        preferencesManager.saveIntPreference(PING_COUNT_FIELD, pingSettings.count)
        // Seconds are multiplied by 1000 and truncated to whole milliseconds, e.g. 2.5 s is stored
        // as 2500 and 0.0004 s as 0.
        preferencesManager.saveLongPreference(PING_INTERVAL_FIELD, (1000 * pingSettings.intervalSeconds).toLong())
        preferencesManager.saveIntPreference(PING_BAN_TIME_FIELD, pingSettings.banTimeMinutes)
        preferencesManager.saveBooleanPreference(PING_SAVE_RECORDS_FIELD, pingSettings.saveRecords)
        preferencesManager.saveIntPreference(PING_PACKET_SIZE_FIELD, pingSettings.packetSize)
    }

    override fun get(): PreferencePingSettings {
        // Each call reads the current values into a new snapshot, and a snapshot taken earlier
        // does not reflect later updates.
        return PreferencePingSettings(preferencesManager, gsonValue)
    }

    class PreferencePingSettings(preferencesManager: PreferenceDataSource, gson: Gson) : PingSettings {

        /**
         * When no list has been stored, the "[]" default parses to an empty list.
         */
        private val urlListJson = preferencesManager.getStringPreference(PING_URL_LIST_FIELD, "[]")
        override val urlList = GsonFactory.create().fromJson<List<String>?>(urlListJson, object: TypeToken<List<String>>(){}.type) as List<String>

        override val count = preferencesManager.getIntPreference(PING_COUNT_FIELD, 0)

        // Stored in milliseconds, exposed in seconds
        override val intervalSeconds = preferencesManager.getLongPreference(PING_INTERVAL_FIELD, 0L).toDouble() / 1000

        override val banTimeMinutes = preferencesManager.getIntPreference(PING_BAN_TIME_FIELD, 0)

        /**
         * Unlike count, interval and ban time, an unset flag or packet size falls back to
         * PingSettings.Default instead of false or 0.
         */
        override val saveRecords = preferencesManager.getBooleanPreference(PING_SAVE_RECORDS_FIELD, PingSettings.Default.saveRecords)

        override val packetSize = preferencesManager.getIntPreference(PING_PACKET_SIZE_FIELD, PingSettings.Default.packetSize)
    }
}
