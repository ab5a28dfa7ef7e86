/*
 * Stores the app-stats settings and four stats dates (data daily, usage daily, weekly and monthly)
 * as JSON strings in a PreferenceDataSource, and keeps each in an in-memory cache after the first
 * successful read or write. Reads try the cache first, then parse the stored JSON with a shared,
 * lazily built Gson, and otherwise fall back to AppStatsSettings.Default or EmptyStatsDates.
 * Writes go through the custom adapters registered for the StatsDates and AppStatsSettings type
 * hierarchies, then replace the cache. Deserialized objects keep the JsonObject and parse each
 * field only when its getter is first called.
 */
package com.zalrobex.sdk.core.repository.kpi.app.stats

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AppStatsDateRepository
import com.zalrobex.weplansdk.AppStatsSettings
import com.zalrobex.weplansdk.PreferenceDataSource
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class DefaultAppStatsDateRepository(private val preferences: PreferenceDataSource) : AppStatsDateRepository {

    /**
     * Stays null while nothing is stored, because the EmptyStatsDates fallback is never cached;
     * until dates are saved, every date getter reads the preference again.
     */
    private var cachedDates: StatsDates? = null
    private var cachedSettings: AppStatsSettings? = null

    override fun getSettings(): AppStatsSettings {
        // The order is cache, then stored JSON (cached on success), then Default. Default is not
        // cached, so a later call still picks up settings stored meanwhile.
        return cachedSettings ?: loadSettings()?.apply {
            cachedSettings = this
        } ?: AppStatsSettings.Default
    }

    override fun saveStatsDates(
        dataDaily: WeplanDate,
        usageDaily: WeplanDate,
        usageWeekly: WeplanDate,
        usageMonthly: WeplanDate) {

        // The constructor order (data, usage daily, weekly, monthly) differs from the interface
        // order, so the named arguments keep each date in its own slot.
        StoredStatsDates(
            dataDailyDate = dataDaily,
            usageDailyDate = usageDaily,
            usageWeeklyDate = usageWeekly,
            usageMonthlyDate = usageMonthly
        ).apply {
            // Passing StatsDates::class.java selects the registered AppStatsDateSerializer, which
            // writes the four dates as millis, instead of reflective serialization limited to
            // exposed fields.
            gson.toJson(this, StatsDates::class.java)?.let {
                preferences.saveStringPreference(SentStatsPreferenceKey, it)
            }
            // The cache is replaced whether or not toJson produced a string.
            cachedDates = this
        }
    }

    override fun saveSettings(settings: AppStatsSettings) {
        // AppStatsSettingsSerializer turns the settings into a JsonObject with five fixed property
        // names.
        gson.toJson(settings, AppStatsSettings::class.java)?.let {
            preferences.saveStringPreference(StatsSettingsPreferenceKey, it)
        }
        cachedSettings = settings
    }

    /**
     * Each date getter resolves through statsDates, so it returns the cached, stored or zero date
     * in that order.
     */
    override fun dataDaily(): WeplanDate {
        return statsDates.dataDaily()
    }

    override fun usageWeekly(): WeplanDate {
        return statsDates.usageWeekly()
    }

    override fun usageDaily(): WeplanDate {
        return statsDates.usageDaily()
    }

    override fun usageMonthly(): WeplanDate {
        return statsDates.usageMonthly()
    }

    /**
     * For example, with no saved JSON this yields EmptyStatsDates and dataDaily() returns
     * WeplanDate(0L).
     */
    private val statsDates: StatsDates
        get() = cachedDates ?: loadStatsDates()?.apply {
            cachedDates = this
        } ?: EmptyStatsDates

    private fun loadStatsDates(): StatsDates? {
        // An empty string is the marker for nothing saved under this key.
        val statsDatesJson = preferences.getStringPreference(SentStatsPreferenceKey, "")
        return if (statsDatesJson.isNotEmpty()) {
            gson.fromJson(statsDatesJson, StatsDates::class.java)
        } else null
    }

    private fun loadSettings(): AppStatsSettings? {
        val settingsJson = preferences.getStringPreference(StatsSettingsPreferenceKey, "")
        return if (settingsJson.isNotEmpty()) {
            // This return leaves the function directly, with the same result the if-expression
            // would give.
            return gson.fromJson(settingsJson, AppStatsSettings::class.java)
        } else null
    }

    interface StatsDates {
        fun dataDaily(): WeplanDate
        fun usageWeekly(): WeplanDate
        fun usageDaily(): WeplanDate
        fun usageMonthly(): WeplanDate
    }

    // Fallback used while no dates have been stored yet
    object EmptyStatsDates : StatsDates {
        /**
         * Each call builds a new WeplanDate from 0L.
         */
        override fun dataDaily(): WeplanDate = WeplanDate(0L)

        override fun usageWeekly(): WeplanDate = WeplanDate(0L)

        override fun usageDaily(): WeplanDate = WeplanDate(0L)

        override fun usageMonthly(): WeplanDate = WeplanDate(0L)
    }

    /**
     * A plain holder for dates passed to saveStatsDates, and what the cache holds after a save.
     */
    class StoredStatsDates(
        dataDailyDate: WeplanDate,
        usageDailyDate: WeplanDate,
        usageWeeklyDate: WeplanDate,
        usageMonthlyDate: WeplanDate
    ) : StatsDates {
        private val dataDaily: WeplanDate
        private val usageWeekly: WeplanDate
        private val usageDaily: WeplanDate
        private val usageMonthly: WeplanDate

        override fun dataDaily(): WeplanDate {
            return dataDaily
        }

        override fun usageWeekly(): WeplanDate {
            return usageWeekly
        }

        override fun usageDaily(): WeplanDate {
            return usageDaily
        }

        override fun usageMonthly(): WeplanDate {
            return usageMonthly
        }

        init {
            this.dataDaily = dataDailyDate
            this.usageDaily = usageDailyDate
            this.usageWeekly = usageWeeklyDate
            this.usageMonthly = usageMonthlyDate
        }
    }

    companion object {

        /**
         * Built once on first use of gson and shared by every repository instance through the
         * companion object.
         */
        private val serializer: Lazy<Gson> = lazy {
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(AppStatsSettings::class.java, AppStatsSettingsSerializer())
                .registerTypeHierarchyAdapter(StatsDates::class.java, AppStatsDateSerializer())
                .create()
        }

        private val gson: Gson by serializer

        /**
         * Settings and dates use separate keys, so each can be saved and loaded on its own.
         */
        private const val StatsSettingsPreferenceKey = "AppStatsRemoteSettings"
        private const val SentStatsPreferenceKey = "AppStatsSentDates"
    }

    class AppStatsSettingsSerializer : JsonSerializer<AppStatsSettings>, JsonDeserializer<AppStatsSettings> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): AppStatsSettings? {
            // A JSON null or a missing element gives null, which loadSettings returns and
            // getSettings turns into Default.
            return if(json == null) {
                null
            } else {
                // The cast expects a JSON object such as the one serialize writes.
                JsonSettings(json as JsonObject)
            }
        }

        override fun serialize(
            src: AppStatsSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            return if(src == null) {
                null
            } else {
                // These property names must match the keys that JsonSettings reads back.
                JsonObject().apply {
                    addProperty("fineGrained", src.shouldGetFineGrainData())
                    addProperty("dataMaxDays", src.getDataMaxDays())
                    addProperty("usageMaxDays", src.getUsageMaxDays())
                    addProperty("usageMaxWeeks", src.getUsageMaxWeeks())
                    addProperty("usageMaxMonths", src.getUsageMaxMonths())
                }
            }
        }

        /**
         * Wraps the parsed JsonObject. Each lazy value is converted once on first access and then
         * reused.
         */
        class JsonSettings(json: JsonObject): AppStatsSettings {
            private val fineGrained: Boolean by lazy { json.get("fineGrained").asBoolean }

            override fun shouldGetFineGrainData(): Boolean {
                return fineGrained
            }

            private val dataMaxDaysValue: Int by lazy { json.get("dataMaxDays").asInt }

            override fun getDataMaxDays(): Int {
                return dataMaxDaysValue
            }

            private val usageMaxDaysValue: Int by lazy { json.get("usageMaxDays").asInt }

            override fun getUsageMaxDays(): Int {
                return usageMaxDaysValue
            }

            private val usageMaxWeeksValue: Int by lazy { json.get("usageMaxWeeks").asInt }

            override fun getUsageMaxWeeks(): Int {
                return usageMaxWeeksValue
            }

            private val usageMaxMonthsValue: Int by lazy { json.get("usageMaxMonths").asInt }

            override fun getUsageMaxMonths(): Int {
                return usageMaxMonthsValue
            }
        }

        companion object
    }

    /**
     * Dates round-trip as epoch-style millis longs. A date with millis 1000 is written as
     * "dataDaily":1000 and read back as WeplanDate(1000).
     */
    class AppStatsDateSerializer : JsonSerializer<StatsDates>, JsonDeserializer<StatsDates> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): StatsDates? {
            return if(json == null) {
                null
            } else {
                // The cast expects the object written by serialize.
                JsonStatsDates(json as JsonObject)
            }
        }

        override fun serialize(
            src: StatsDates?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {
            return if(src == null) {
                null
            } else {
                // These four keys must match the ones JsonStatsDates reads.
                JsonObject().apply {
                    addProperty("dataDaily", src.dataDaily().millis)
                    addProperty("usageDaily", src.usageDaily().millis)
                    addProperty("usageWeekly", src.usageWeekly().millis)
                    addProperty("usageMonthly", src.usageMonthly().millis)
                }
            }
        }

        /**
         * Like JsonSettings, it builds each WeplanDate lazily from its long property on first
         * access.
         */
        class JsonStatsDates(json: JsonObject): StatsDates {
            private val dataDaily by lazy { WeplanDate(json.get("dataDaily").asLong) }

            override fun dataDaily(): WeplanDate {
                return dataDaily
            }

            private val usageWeekly by lazy { WeplanDate(json.get("usageWeekly").asLong) }

            override fun usageWeekly(): WeplanDate {
                return usageWeekly
            }

            private val usageDaily by lazy { WeplanDate(json.get("usageDaily").asLong) }

            override fun usageDaily(): WeplanDate {
                return usageDaily
            }

            private val usageMonthly by lazy { WeplanDate(json.get("usageMonthly").asLong) }

            override fun usageMonthly(): WeplanDate {
                return usageMonthly
            }
        }

        companion object
    }
}
