/*
 * Persists one cell signal-range settings object in a string preference and keeps it cached in
 * memory. getSettings serves the cache, else the stored JSON, else CellDataSettings.Default, and
 * caches whichever it picks; setSettings replaces the cache and rewrites the stored JSON. Both
 * directions go through the shared gson instance, whose CellDataSettingsSerializer writes each of
 * the seven range groups as a string property and reads them back into a JsonCellDataSettings.
 */
package com.zalrobex.sdk.core.repository.kpi.cell.data

import com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings.DbmRanges
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellDataSettings
import com.zalrobex.weplansdk.DbmRangeDefaults
import com.zalrobex.weplansdk.PreferenceDataSource
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

internal class PreferencesManagerCellDataSettingsRepository(
    private val preferencesManager: PreferenceDataSource
) : DbmRangeDefaults {

    /**
     * Filled by the first getSettings or any setSettings; nothing in this class reloads it from
     * the preference afterwards.
     */
    private var settings: CellDataSettings? = null

    /**
     * Falls through three sources in order: the cached value, the parsed preference, then the
     * default. For example, with no stored string the first call caches and returns Default, and
     * later calls return that same object without reading the preference again.
     */
    override fun getSettings(): CellDataSettings = settings ?: loadSettings()?.also { data ->
        settings = data
    } ?: CellDataSettings.Default.also {
        settings = it
    }

    private fun loadSettings(): CellDataSettings? {
        // The empty default lets the check below tell an absent key apart from saved JSON.
        val settingString = preferencesManager.getStringPreference(KEY_SETTINGS, EMPTY)
        return when (settingString.isNotEmpty()) {
            // Parsed through the registered serializer, so the result is a JsonCellDataSettings
            // rather than a reflectively built object.
            true -> gson.fromJson(settingString, CellDataSettings::class.java)
            false -> null
        }
    }

    override fun setSettings(settings: CellDataSettings) {
        // The cache is updated first, so later getSettings calls return this exact object, not a
        // reparsed copy.
        this.settings = settings

        // Passing the declared type makes Gson pick CellDataSettingsSerializer, which is
        // registered for CellDataSettings itself and not for its implementing classes.
        val settingsString = gson.toJson(settings, CellDataSettings::class.java)
        preferencesManager.saveStringPreference(KEY_SETTINGS, settingsString)
    }

    companion object {
        private const val KEY_SETTINGS = "cellDataSettings"
        private const val EMPTY = ""

        /**
         * Shared by all repository instances and built once with the companion.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(CellDataSettings::class.java, CellDataSettingsSerializer())
            .create()
    }


    /**
     * Converts between CellDataSettings and a flat JSON object whose seven values are themselves
     * strings produced by DbmRanges.toJson.
     */
    class CellDataSettingsSerializer : ItemSerializer<CellDataSettings> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): CellDataSettings? = json?.let {
            // Expects a JSON object; the cast fails for any other element type.
            JsonCellDataSettings(json as JsonObject)
        }

        override fun serialize(
            src: CellDataSettings?,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement = JsonObject().apply {
            // A null source yields an empty object. These property names must match the keys read
            // in JsonCellDataSettings exactly, casing included.
            src?.also { settings ->
                addProperty("nrCellDbmRange", settings.nrDbmRangeThresholds.toJson())
                addProperty("lteCellDbmRange", settings.lteDbmRangeThresholds.toJson())
                addProperty("wcdmaCellRscpRange", settings.wcdmaRscpRangeThresholds.toJson())
                addProperty("wcdmaCellRssiRange", settings.wcdmaRssiRangeThresholds.toJson())
                addProperty("gsmCelldbmRange", settings.gsmDbmRangeThresholds.toJson())
                addProperty("cdmaCelldbmRange", settings.cdmaDbmRangeThresholds.toJson())
                addProperty("wifiRssiRange", settings.wifiRssiRangeThresholds.toJson())
            }
        }

        /**
         * Each range group is parsed once at construction; a missing key falls back to
         * DbmRanges(), so JSON holding fewer keys still loads.
         */
        class JsonCellDataSettings(json: JsonObject) : CellDataSettings {
            private val nrDbmRanges: DbmRanges =
                json.get("nrCellDbmRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            private val lteDbmRanges: DbmRanges =
                json.get("lteCellDbmRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            private val wcdmaRscpRanges: DbmRanges =
                json.get("wcdmaCellRscpRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            private val wcdmaRssiRanges: DbmRanges =
                json.get("wcdmaCellRssiRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            private val gsmDbmRanges: DbmRanges =
                json.get("gsmCelldbmRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            private val cdmaDbmRanges: DbmRanges =
                json.get("cdmaCelldbmRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            private val wifiRssiRanges: DbmRanges =
                json.get("wifiRssiRange")?.asString?.let { DbmRanges.fromJson(it) } ?: DbmRanges()

            /**
             * These getters only expose the values parsed above; nothing is read from the JSON
             * again.
             */
            override val nrDbmRangeThresholds: DbmRanges
                get() = nrDbmRanges

            override val lteDbmRangeThresholds: DbmRanges
                get() = lteDbmRanges

            override val wcdmaRscpRangeThresholds: DbmRanges
                get() = wcdmaRscpRanges

            override val wcdmaRssiRangeThresholds: DbmRanges
                get() = wcdmaRssiRanges

            override val gsmDbmRangeThresholds: DbmRanges
                get() = gsmDbmRanges

            override val cdmaDbmRangeThresholds: DbmRanges
                get() = cdmaDbmRanges

            override val wifiRssiRangeThresholds: DbmRanges
                get() = wifiRssiRanges
        }
    }
}
