/*
 * Stores the web analysis settings and the time of the last analysis in preferences, and keeps
 * both in memory so that later reads skip storage. Each save updates the in-memory copy at once
 * and then writes to preferences on a background thread through doAsync, so a read made straight
 * after a save already sees the new value. Settings are turned into JSON by a shared Gson that
 * sends every WebSettings implementation through the nested serializer. That serializer writes the
 * URL list, the ban time, the raw-timing flag and five per-network profiles, and on reading it
 * builds a WebSettingsData that uses a default for each missing key.
 */
package com.zalrobex.sdk.core.repository.kpi.web

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WebAnalysisSettingsSerializer
import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.PreferenceDataSource
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebSettings
import com.zalrobex.weplansdk.WebSettingsRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class PreferencesWebSettingsRepository(
    private val preferencesManager: PreferenceDataSource
) : WebSettingsRepository {

    /**
     * Starts as null and is filled by the first save or read, after which getLastAnalysisDate no
     * longer touches preferences.
     */
    private var lastAnalysisDate: WeplanDate? = null

    companion object {

        /**
         * Created on first use and shared by all instances. The nested serializer also calls this
         * instance for URL lists and profiles, so profiles go through
         * WebAnalysisSettingsSerializer.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                .registerTypeHierarchyAdapter(WebSettings::class.java,
                    WebSettingsSerializer()
                )
                .registerTypeHierarchyAdapter(WebAnalysisSettings::class.java,
                    WebAnalysisSettingsSerializer()
                )
                .create()
        }
    }

    override fun saveLastAnalysisDate(date: WeplanDate) {
        lastAnalysisDate = date
        // Only the preference write is deferred; the field above was already set, so a read in
        // between gets the new date.
        doAsync {
            preferencesManager.saveLongPreference("LatestWebAnalysisTimestamp", date.millis)
        }
    }

    /**
     * Filled by saveSettings or by the first successful load in getSettings.
     */
    private var cachedSettings: WebSettings? = null

    override fun saveSettings(settings: WebSettings) {
        cachedSettings = settings
        doAsync {
            val json = gson.toJson(settings, WebSettings::class.java)
            preferencesManager.saveStringPreference("WebSettings", json)
        }
    }

    override fun getLastAnalysisDate(): WeplanDate {
        // When no timestamp was ever stored, the date is built from 0L. Either way the result is
        // cached, so later calls do not read preferences again.
        return lastAnalysisDate ?: WeplanDate(preferencesManager.getLongPreference("LatestWebAnalysisTimestamp", 0L)).also {
            lastAnalysisDate = it
        }
    }

    /**
     * An empty string means nothing was saved, so the method returns null and getSettings falls
     * back to the default.
     */
    private fun loadSettings(): WebSettings? {
        val json: String = preferencesManager.getStringPreference("WebSettings")
        return if (json.isNotEmpty()) {
            gson.fromJson(json, WebSettings::class.java)
        } else {
            null
        }
    }

    override fun getSettings(): WebSettings {
        // Looks in memory first, then in storage, caching a loaded value. WebSettings.Default is
        // not cached, so storage is read again on every call until some settings have been saved.
        return cachedSettings ?: loadSettings()?.also { cachedSettings = it } ?: WebSettings.Default
    }

    internal class WebSettingsSerializer : ItemSerializer<WebSettings> {

        companion object {
            /**
             * The type token keeps the List<String> element type, which is erased at runtime, so
             * Gson can build a string list.
             */
            private val listType = object : TypeToken<List<String>>() {}.type
        }

        /**
         * Reads every value once in the constructor. Each missing key takes its default: for
         * example, {"banDuration":30} gives a 30-minute ban, while the URL list, the flag and all
         * profiles come from WebSettings.Default and WebAnalysisSettings.Default.
         */
        class WebSettingsData(json: JsonObject): WebSettings {
            override val urlList: List<String> =
                json.getAsJsonArray("urlList")
                    ?.let { gson.fromJson(it, listType) as List<String> }
                    ?: WebSettings.Default.urlList

            /**
             * The JSON key "banDuration" holds the value exposed as banTimeInMinutes, matching the
             * key that serialize writes.
             */
            override val banTimeInMinutes: Int =
                json.get("banDuration")?.asInt ?: WebSettings.Default.banTimeInMinutes

            private val saveRawTiming: Boolean = json.get("saveRawTiming")?.asBoolean ?: WebSettings.Default.saveRawTimingInfo()
            private val profile2g: WebAnalysisSettings = parseProfile(json, "profile2g")
            private val profile3g: WebAnalysisSettings = parseProfile(json, "profile3g")
            private val profile4g: WebAnalysisSettings = parseProfile(json, "profile4g")
            private val profile5g: WebAnalysisSettings = parseProfile(json, "profile5g")
            private val profileWifi: WebAnalysisSettings = parseProfile(json, "profileWifi")

            /**
             * An absent key gives WebAnalysisSettings.Default. A key that is present is parsed by
             * the shared Gson and its registered profile serializer.
             */
            private fun parseProfile(json: JsonObject, key: String): WebAnalysisSettings {
                return json.get(key)?.asJsonObject
                    ?.let { gson.fromJson(it, WebAnalysisSettings::class.java) }
                    ?:WebAnalysisSettings.Default
            }

            override fun get2gWebAnalysisSettings(): WebAnalysisSettings {
                return profile2g
            }

            override fun get3gWebAnalysisSettings(): WebAnalysisSettings {
                return profile3g
            }

            override fun get4gWebAnalysisSettings(): WebAnalysisSettings {
                return profile4g
            }

            override fun get5gWebAnalysisSettings(): WebAnalysisSettings {
                return profile5g
            }

            override fun getWifiWebAnalysisSettings(): WebAnalysisSettings {
                return profileWifi
            }

            override fun saveRawTimingInfo(): Boolean {
                return saveRawTiming
            }

        }

        override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): WebSettings? {
            return if (json != null) {
                // The cast assumes the stored JSON is an object, which is what serialize produces.
                WebSettingsData(json as JsonObject)
            } else {
                null
            }
        }

        /**
         * A null source gives an empty object, which reads back as settings made entirely of
         * defaults.
         */
        override fun serialize(src: WebSettings?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return JsonObject().apply {
                if (src != null) {
                    add("urlList", gson.toJsonTree(src.urlList, listType) )
                    addProperty("banDuration", src.banTimeInMinutes)
                    addProperty("saveRawTiming", src.saveRawTimingInfo())

                    add("profile2g", gson.toJsonTree(src.get2gWebAnalysisSettings(), WebAnalysisSettings::class.java))
                    add("profile3g", gson.toJsonTree(src.get3gWebAnalysisSettings(), WebAnalysisSettings::class.java))
                    add("profile4g", gson.toJsonTree(src.get4gWebAnalysisSettings(), WebAnalysisSettings::class.java))
                    add("profile5g", gson.toJsonTree(src.get5gWebAnalysisSettings(), WebAnalysisSettings::class.java))
                    add("profileWifi", gson.toJsonTree(src.getWifiWebAnalysisSettings(), WebAnalysisSettings::class.java))
                }
            }
        }

    }

}
