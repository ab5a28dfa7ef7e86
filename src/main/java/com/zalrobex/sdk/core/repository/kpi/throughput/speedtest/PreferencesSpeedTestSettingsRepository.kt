/*
 * Stores the speed test settings and the per-connection time of the latest test in a preference
 * store, and keeps in-memory copies so that storage is read at most once per value. Saves update
 * the in-memory copy at once and then write to storage inside doAsync, so a read right after a
 * save already sees the new value. Settings are stored as one JSON string through a Gson instance
 * whose adapter turns any SpeedTestSettings into a flat JSON object. Reading that string back
 * gives a JsonSpeedTestSettings that takes any missing field from SpeedTestSettingsDefaults.
 * Timestamps are stored as long millis under a separate key for each connection type.
 */
package com.zalrobex.sdk.core.repository.kpi.throughput.speedtest

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.IcmpPingSettings
import com.zalrobex.weplansdk.PreferenceDataSource
import com.zalrobex.weplansdk.ServerSelectorType
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestSettings
import com.zalrobex.weplansdk.SpeedTestSettings.SpeedTestSettingsDefaults
import com.zalrobex.weplansdk.SpeedTestSettingsRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class PreferencesSpeedTestSettingsRepository(
    private val preferencesManager: PreferenceDataSource
) : SpeedTestSettingsRepository {

    companion object {
        /**
         * A type hierarchy adapter is used so that every implementation of SpeedTestSettings,
         * whether the defaults object or JsonSpeedTestSettings, is written and read through
         * SpeedTestSettingSerializer.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(SpeedTestSettings::class.java, SpeedTestSettingSerializer())
            .create()
    }

    /**
     * This stays null until the first getSettings or saveSettings call; once it is set, the stored
     * JSON is never read again by this instance.
     */
    private var cachedSettings: SpeedTestSettings? = null
    /**
     * Entries are added lazily, one for each connection type that is read or saved.
     */
    private val dateCache: MutableMap<ConnectionType, WeplanDate> = hashMapOf()

    override fun getLatestTimestamp(connection: ConnectionType): WeplanDate {
        // When nothing is stored, the preference read returns 0, and a WeplanDate built from 0 is
        // cached and returned.
        return dateCache[connection] ?: WeplanDate(preferencesManager.getLongPreference(buildTimestampKey(connection), 0)).also {
            dateCache[connection] = it
        }
    }

    override fun saveLatestTimestamp(connection: ConnectionType, date: WeplanDate) {
        // The cache is updated before the asynchronous write, so getLatestTimestamp returns the
        // new date even before it reaches storage.
        dateCache[connection] = date
        doAsync {
            preferencesManager.saveLongPreference(buildTimestampKey(connection), date.millis)
        }
    }

    override fun saveSettings(settings: SpeedTestSettings) {
        cachedSettings = settings
        doAsync {
            // The type is passed explicitly so the settings go through the registered adapter and
            // not through reflection on their runtime class.
            preferencesManager.saveStringPreference("speedtestSettings", gson.toJson(settings, SpeedTestSettings::class.java))
        }
    }

    private fun buildTimestampKey(connection: ConnectionType): String {
        // For example, a connection whose getValue() is 1 is stored under
        // "latestSpeedtestTimestamp_1".
        return "latestSpeedtestTimestamp_${connection.getValue()}"
    }

    private fun readSettings(): SpeedTestSettings? {
        // An empty string stands for "nothing saved yet", and readSettings then returns null.
        val json = preferencesManager.getStringPreference("speedtestSettings", "")
        return if (json.isNotEmpty()) {
            gson.fromJson(json, SpeedTestSettings::class.java)
        } else {
            null
        }
    }

    override fun getSettings(): SpeedTestSettings {
        // When nothing is stored, the defaults object itself is cached, so later calls return it
        // without reading storage.
        return cachedSettings ?: (readSettings() ?: SpeedTestSettingsDefaults).also { cachedSettings = it }
    }

    class SpeedTestSettingSerializer : ItemSerializer<SpeedTestSettings> {

        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SpeedTestSettings? {
            return if (json == null) null
            else {
                // The element must be a JSON object; the cast fails for arrays or primitives.
                return JsonSpeedTestSettings(json as JsonObject)
            }
        }

        override fun serialize(src: SpeedTestSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            // A null source gives null, and all other settings are flattened into a single object
            // whose key names must match those read by JsonSpeedTestSettings.
            return src?.let {
                JsonObject().apply {
                    add("config", GsonHolder.gson.toJsonTree(it.getConfig(), SpeedTestConfig::class.java))
                    add("serverList", GsonHolder.gson.toJsonTree(it.getServerList(), serverListType))
                    // Enum-like values are stored as their integer codes from getValue() and are
                    // mapped back with the matching get(Int).
                    addProperty("serverSelectorType", it.getServerSelectorType().getValue())
                    add("pingIcmpSettings", JsonObject().apply {
                        addProperty("url", it.getPingIcmpSettings().getUrl())
                        addProperty("count", it.getPingIcmpSettings().getCount())
                        // The interval is given in seconds and is stored as a number under the key
                        // "interval".
                        addProperty("interval", it.getPingIcmpSettings().getIntervalInSeconds())
                    })
                    addProperty("autoTest", it.autoTestPeriodically())
                    add("mobileEnabledHourList", GsonHolder.gson.toJsonTree(it.getMobileEnabledHourList(), intListType))
                    // Connection and coverage types are turned into lists of their integer codes,
                    // so they can use the same List<Int> type token as the hour list.
                    add("connectionList", GsonHolder.gson.toJsonTree(it.getConnectionList().map { connection -> connection.getValue() }, intListType))
                    add("coverageList", GsonHolder.gson.toJsonTree(it.getCoverageList().map { coverageType -> coverageType.getValue() }, intListType))
                    addProperty("banTimeMobile", it.getBanTimeMinutesMobile())
                    addProperty("banTimeWifi", it.getBanTimeMinutesWifi())
                    addProperty("banTimeDefault", it.getBanTimeMinutesDefault())
                }
            }
        }

        /**
         * This holds a second Gson instance, built by GsonFactory for TestPoint and
         * SpeedTestConfig, which handles the nested objects; it is created on first use.
         */
        companion object GsonHolder {
            /**
             * A TypeToken keeps the generic element type, which a plain class literal would lose,
             * so Gson can build List<TestPoint> and List<Int>.
             */
            private val serverListType: Type = object : TypeToken<List<TestPoint>>() {}.type

            private val intListType: Type = object : TypeToken<List<Int>>() {}.type

            private val gson by lazy {
                GsonFactory.create(listOf(TestPoint::class.java, SpeedTestConfig::class.java))
            }
        }

        /**
         * Every field is read once, when the object is built; a missing key falls back to the
         * matching value in SpeedTestSettingsDefaults.
         */
        class JsonSpeedTestSettings(json: JsonObject) : SpeedTestSettings {

            private val config =
                json["config"]?.asJsonObject?.let { GsonHolder.gson.fromJson(it, SpeedTestConfig::class.java) }
                    ?: SpeedTestSettingsDefaults.getConfig()

            private val serverList =
                json["serverList"]?.let{ GsonHolder.gson.fromJson<List<TestPoint>>(it, serverListType) } ?: emptyList()

            private val serverSelectorType =
                json["serverSelectorType"]?.asInt?.let { ServerSelectorType.get(it) }
                    ?: SpeedTestSettingsDefaults.getServerSelectorType()

            /**
             * Each ping sub-field falls back on its own; for example, {"url":"x"} keeps "x" and
             * takes count and interval from the defaults.
             */
            private val pingIcmpSettings: IcmpPingSettings = json["pingIcmpSettings"]?.asJsonObject?.let { jsonObject ->
                val url = jsonObject["url"]?.asString ?: SpeedTestSettingsDefaults.getPingIcmpSettings().getUrl()
                val count = jsonObject["count"]?.asInt ?: SpeedTestSettingsDefaults.getPingIcmpSettings().getCount()
                val intervalInSeconds = jsonObject["interval"]?.asDouble ?: SpeedTestSettingsDefaults.getPingIcmpSettings().getIntervalInSeconds()
                object : IcmpPingSettings {
                    override fun getUrl(): String = url
                    override fun getCount(): Int = count
                    override fun getIntervalInSeconds(): Double = intervalInSeconds
                }
            } ?: SpeedTestSettingsDefaults.getPingIcmpSettings()

            override fun getPingIcmpSettings(): IcmpPingSettings = pingIcmpSettings

            private val autoTest = json["autoTest"]?.asBoolean ?: SpeedTestSettingsDefaults.autoTestPeriodically()

            private val mobileEnabledHourList =
                json["mobileEnabledHourList"]?.asJsonArray?.let { GsonHolder.gson.fromJson<List<Int>>(it, intListType) }
                    ?: SpeedTestSettingsDefaults.getMobileEnabledHourList()

            private val connectionList =
                json["connectionList"]?.asJsonArray?.let { GsonHolder.gson.fromJson<List<Int>>(it, intListType) }?.map {
                    ConnectionType.get(it)
                }
                    ?: SpeedTestSettingsDefaults.getConnectionList()

            private val coverageList =
                json["coverageList"]?.asJsonArray?.let { GsonHolder.gson.fromJson<List<Int>>(it, intListType) }?.map {
                    // Stored codes are turned back into coverage types in the same way as
                    // connection types.
                    CoverageType.get(it)
                }
                    ?: SpeedTestSettingsDefaults.getCoverageList()

            /**
             * Ban times are whole numbers of minutes, one for each network kind, matching the keys
             * written by serialize.
             */
            private val banTimeMobile = json["banTimeMobile"]?.asInt
                ?: SpeedTestSettingsDefaults.getBanTimeMinutesMobile()

            private val banTimeWifi = json["banTimeWifi"]?.asInt
                ?: SpeedTestSettingsDefaults.getBanTimeMinutesWifi()

            private val banTimeDefault = json["banTimeDefault"]?.asInt
                ?: SpeedTestSettingsDefaults.getBanTimeMinutesDefault()

            override fun getServerList(): List<TestPoint> = serverList

            override fun getServerSelectorType(): ServerSelectorType = serverSelectorType

            override fun getConfig(): SpeedTestConfig = config

            override fun autoTestPeriodically(): Boolean = autoTest

            override fun getMobileEnabledHourList(): List<Int> = mobileEnabledHourList
            override fun getConnectionList(): List<ConnectionType> = connectionList
            override fun getCoverageList(): List<CoverageType> = coverageList
            override fun getBanTimeMinutesMobile(): Int = banTimeMobile
            override fun getBanTimeMinutesWifi(): Int = banTimeWifi
            override fun getBanTimeMinutesDefault(): Int = banTimeDefault
        }
    }
}
