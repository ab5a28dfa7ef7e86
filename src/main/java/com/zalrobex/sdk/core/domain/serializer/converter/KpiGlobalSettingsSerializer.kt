/*
 * Converts a KpiGlobalSettings to and from a JSON object holding one nested entry per KPI type,
 * each entry encoded by a shared Gson instance that hands KpiSetting values to
 * KpiSettingSerializer. Serialize walks every getter and writes only the non-null settings, so a
 * missing setting leaves no key. Deserialize wraps the incoming object in JsonKpiGlobalSettings,
 * which parses each setting on the first call to its getter and returns null for keys that are not
 * present. Both directions depend on the same key strings, so renaming a key means changing it in
 * serialize and in the matching parseSetting call.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.KpiGlobalSettings
import com.zalrobex.weplansdk.KpiSetting
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class KpiGlobalSettingsSerializer: ItemSerializer<KpiGlobalSettings> {

    override fun serialize(src: KpiGlobalSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null source serializes to null rather than to an empty object, while a non-null source
        // with no settings yields {}.
        return src?.let {
            JsonObject().apply {
                it.getAppCellTrafficKpiSetting()?.run {
                    // Passing KpiSetting::class.java as the declared type makes Gson pick the
                    // adapter registered for KpiSetting's hierarchy, whatever concrete class the
                    // getter returns.
                    add("appCellTraffic", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getAppStatsKpiSetting()?.run {
                    add("appStats", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getAppUsageKpiSetting()?.run {
                    add("appUsage", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getBatteryKpiSetting()?.run {
                    add("battery", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getCellDataKpiSetting()?.run {
                    add("cellData", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getGlobalThrouhputKpiSetting()?.run {
                    add("globalThroughput", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getIndoorKpiSetting()?.run {
                    add("indoor", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getLocationGroupKpiSetting()?.run {
                    add("locationGroup", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getLocationCellKpiSetting()?.run {
                    add("locationCell", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getNetworkDevicesKpiSetting()?.run {
                    add("networkDevices", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getPhoneCallKpiSetting()?.run {
                    add("phoneCall", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getPingKpiSetting()?.run {
                    add("ping", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getScanWifiKpiSetting()?.run {
                    add("scanWifi", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getMarketShareKpiSettings()?.run {
                    // The JSON key is the singular marketShare although the getter name is plural,
                    // and the deserializing side reads the same singular key.
                    add("marketShare", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getVideoKpiSetting()?.run {
                    add("video", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getWebKpiSetting()?.run {
                    add("web", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
                it.getSpeedTestKpiSetting()?.run {
                    // This key is all lowercase, unlike the other camel-case keys, and
                    // parseSetting reads it with the same spelling.
                    add("speedtest", provideGson().toJsonTree(this, KpiSetting::class.java))
                }
            }
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): KpiGlobalSettings? {
        // A null element returns null; any other element that is not an object throws a cast
        // exception on the next line.
        val jsonObject = json ?: return null

        return JsonKpiGlobalSettings(jsonObject as JsonObject)
    }

    /**
     * Keeps the raw JsonObject and parses nothing up front, so a malformed entry shows up only
     * when its getter is first called, not when deserialize runs.
     */
    class JsonKpiGlobalSettings(json: JsonObject) : KpiGlobalSettings {
        private val expireDate: WeplanDate by lazy { WeplanDate(json["expireTimestamp"].asLong).toLocalDate() }

        /**
         * Returns null when the key is missing; otherwise the element goes through the shared
         * Gson, so KpiSettingSerializer decodes it.
         */
        private fun parseSetting(json: JsonObject, key: String): KpiSetting? {
            return json[key]?.let { provideGson().fromJson(it, KpiSetting::class.java) }
        }

        /**
         * Each setting is parsed once on first access, and the result is kept by the lazy
         * delegate, including a null result.
         */
        private val appCellTrafficSetting: KpiSetting? by lazy { parseSetting(json, "appCellTraffic") }
        private val appStatsSetting: KpiSetting? by lazy { parseSetting(json, "appStats") }
        private val appUsageSetting: KpiSetting? by lazy { parseSetting(json, "appUsage") }
        private val batterySetting: KpiSetting? by lazy { parseSetting(json, "battery") }
        private val cellDataSetting: KpiSetting? by lazy { parseSetting(json, "cellData") }
        private val globalThroughputSetting: KpiSetting? by lazy { parseSetting(json, "globalThroughput") }
        private val indoorSetting: KpiSetting? by lazy { parseSetting(json, "indoor") }
        private val locationGroupSetting: KpiSetting? by lazy { parseSetting(json, "locationGroup") }
        private val locationCellSetting: KpiSetting? by lazy { parseSetting(json, "locationCell") }
        private val networkDevicesSetting: KpiSetting? by lazy { parseSetting(json, "networkDevices") }
        private val phoneCallSetting: KpiSetting? by lazy { parseSetting(json, "phoneCall") }
        private val pingSetting: KpiSetting? by lazy { parseSetting(json, "ping") }
        private val scanWifiSetting: KpiSetting? by lazy { parseSetting(json, "scanWifi") }
        private val marketShareSetting: KpiSetting? by lazy { parseSetting(json, "marketShare") }
        private val videoSetting: KpiSetting? by lazy { parseSetting(json, "video") }
        private val webSetting: KpiSetting? by lazy { parseSetting(json, "web") }
        private val speedTestSetting: KpiSetting? by lazy { parseSetting(json, "speedtest") }

        /**
         * The getters only return the lazy values, so repeated calls do not parse the JSON again.
         */
        override fun getAppCellTrafficKpiSetting(): KpiSetting? = appCellTrafficSetting
        override fun getAppStatsKpiSetting(): KpiSetting? = appStatsSetting
        override fun getAppUsageKpiSetting(): KpiSetting? = appUsageSetting
        override fun getBatteryKpiSetting(): KpiSetting? = batterySetting
        override fun getCellDataKpiSetting(): KpiSetting? = cellDataSetting
        override fun getGlobalThrouhputKpiSetting(): KpiSetting? = globalThroughputSetting
        override fun getIndoorKpiSetting(): KpiSetting? = indoorSetting
        override fun getLocationGroupKpiSetting(): KpiSetting? = locationGroupSetting
        override fun getLocationCellKpiSetting(): KpiSetting? = locationCellSetting
        override fun getNetworkDevicesKpiSetting(): KpiSetting? = networkDevicesSetting
        override fun getPhoneCallKpiSetting(): KpiSetting? = phoneCallSetting
        override fun getPingKpiSetting(): KpiSetting? = pingSetting
        override fun getScanWifiKpiSetting(): KpiSetting? = scanWifiSetting
        override fun getMarketShareKpiSettings(): KpiSetting? = marketShareSetting
        override fun getVideoKpiSetting(): KpiSetting? = videoSetting
        override fun getWebKpiSetting(): KpiSetting? = webSetting
        override fun getSpeedTestKpiSetting(): KpiSetting? = speedTestSetting
    }

    companion object {
        /**
         * Built once on first use and shared by serialize and by every JsonKpiGlobalSettings
         * instance. Reflective handling covers only fields annotated with Expose, while KpiSetting
         * and its subtypes go to KpiSettingSerializer.
         */
        private val gsonLazy = lazy {
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(KpiSetting::class.java, KpiSettingSerializer())
                .create()
        }

        private fun provideGson(): Gson = gsonLazy.value
    }
}
