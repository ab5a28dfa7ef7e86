/*
 * Converts video test settings between VideoSettingsItem and a JsonObject: per-network media URI
 * lists, an operator list, battery statuses, a delay in minutes and two flags. serialize reads
 * each getter and writes the lists as JSON arrays through a lazily built Gson with TypeToken list
 * types. deserialize wraps the object in VideoSettings, which parses each key once at construction
 * and falls back to the matching VideoSettingsItem.Default getter when a key is absent. Both sides
 * share the gson and the type tokens in the companion object, and their key names must agree.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.BatteryStatus
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.VideoSettingsItem
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class VideoSettingsSerializer : ItemSerializer<VideoSettingsItem> {

    /**
     * Null gives null; non-object input fails the JsonObject cast with ClassCastException.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VideoSettingsItem? =
        json?.let { VideoSettings(it as JsonObject) }

    override fun serialize(
        src: VideoSettingsItem?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? = src?.let {
        JsonObject().apply {
            add("mediaUriList2G", gson.toJsonTree(it.getMediaUriList2G(), stringListType))
            add("mediaUriList3G", gson.toJsonTree(it.getMediaUriList3G(), stringListType))
            add("mediaUriList4G", gson.toJsonTree(it.getMediaUriList4G(), stringListType))
            add("mediaUriList5G", gson.toJsonTree(it.getMediaUriList5G(), stringListType))
            add("mediaUriListWifi", gson.toJsonTree(it.getMediaUriListWifi(), stringListType))
            add("networkOperatorList", gson.toJsonTree(it.getNetworkOperatorList(), stringListType))
            // Battery statuses are flattened to their Int value, so a list of two statuses becomes
            // a two-element int array. VideoSettings maps each one back through
            // BatteryStatus.fromValue.
            add("batteryStatusList", gson.toJsonTree(it.getBatteryStatusList().map { st -> st.value }, intListType))
            // Stored under delayMinutes and, below, autoTest, names that differ from the getters;
            // VideoSettings reads the same shortened keys.
            addProperty("delayMinutes", it.getDelayTimeMinutes())
            addProperty("finishOnBufferLoad", it.finishOnBufferLoad())
            addProperty("autoTest", it.autoTestPeriodically())
        }
    }

    internal class VideoSettings(json: JsonObject) : VideoSettingsItem {
        /**
         * getAsJsonArray returns null for an absent key, which selects the default, while a key
         * holding a non-array value fails its cast. An empty array stays an empty list rather than
         * taking the default.
         */
        private val mediaUriList2G: List<String> = json.getAsJsonArray("mediaUriList2G")?.let { gson.fromJson<List<String>>(it, stringListType) }
            ?: VideoSettingsItem.Default.getMediaUriList2G()

        private val mediaUriList3G: List<String> = json.getAsJsonArray("mediaUriList3G")?.let { gson.fromJson<List<String>>(it, stringListType) }
            ?: VideoSettingsItem.Default.getMediaUriList3G()

        private val mediaUriList4G: List<String> = json.getAsJsonArray("mediaUriList4G")?.let { gson.fromJson<List<String>>(it, stringListType) }
            ?: VideoSettingsItem.Default.getMediaUriList4G()

        private val mediaUriList5G: List<String> = json.getAsJsonArray("mediaUriList5G")?.let { gson.fromJson<List<String>>(it, stringListType) }
            ?: VideoSettingsItem.Default.getMediaUriList5G()

        private val mediaUriListWifi: List<String> = json.getAsJsonArray("mediaUriListWifi")?.let { gson.fromJson<List<String>>(it, stringListType) }
            ?: VideoSettingsItem.Default.getMediaUriListWifi()

        private val networkOperatorList: List<String> = json.getAsJsonArray("networkOperatorList")?.let { gson.fromJson<List<String>>(it, stringListType) }
            ?: VideoSettingsItem.Default.getNetworkOperatorList()

        /**
         * Each stored Int is mapped back in order, so the list keeps its length and order.
         */
        private val batteryStatusList: List<BatteryStatus> = json.getAsJsonArray("batteryStatusList")?.let {
            gson.fromJson<List<Int>>(it, intListType).map { value -> BatteryStatus.fromValue(value) }
        } ?: VideoSettingsItem.Default.getBatteryStatusList()

        /**
         * Fields are filled eagerly in declaration order, and the getters below only return them,
         * so a VideoSettings never changes after construction.
         */
        private val delayTimeMinutes: Int = json.get("delayMinutes")?.asInt
            ?: VideoSettingsItem.Default.getDelayTimeMinutes()

        private val finishOnBufferLoad: Boolean =
            json.get("finishOnBufferLoad")?.asBoolean
            ?: VideoSettingsItem.Default.finishOnBufferLoad()

        private val autoTestPeriodically: Boolean =
            json.get("autoTest")?.asBoolean
            ?: VideoSettingsItem.Default.autoTestPeriodically()

        override fun getMediaUriList2G(): List<String> = mediaUriList2G

        override fun getMediaUriList3G(): List<String> = mediaUriList3G

        override fun getMediaUriList4G(): List<String> = mediaUriList4G

        override fun getMediaUriList5G(): List<String> = mediaUriList5G

        override fun getMediaUriListWifi(): List<String> = mediaUriListWifi

        override fun getNetworkOperatorList(): List<String> = networkOperatorList

        override fun getBatteryStatusList(): List<BatteryStatus> = batteryStatusList

        override fun getDelayTimeMinutes(): Int = delayTimeMinutes

        override fun finishOnBufferLoad(): Boolean = finishOnBufferLoad

        override fun autoTestPeriodically(): Boolean = autoTestPeriodically
    }

    companion object {
        private val gson: Gson by lazy {
            GsonFactory.create()
        }

        /**
         * A TypeToken subclass keeps the generic element type that erasure would drop from a plain
         * Class, so gson can build List<Int> and List<String>. Each is created once and reused by
         * both directions.
         */
        private val intListType: Type by lazy {
            object : TypeToken<List<Int>>() {}.type
        }

        private val stringListType: Type by lazy {
            object : TypeToken<List<String>>() {}.type
        }
    }

}
