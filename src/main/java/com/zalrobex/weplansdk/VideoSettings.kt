/*
 * Holds video test settings: candidate media URIs for each network generation and for wifi,
 * allowed network operators, battery states, a delay and two flags. toJsonString writes every
 * field into one JSON object string, with battery states written as their value field.
 */
package com.zalrobex.weplansdk

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The video KPI's settings: media per network generation, when it may run and how. */
interface VideoSettings {
    val mediaUriList2G: List<String>
    val mediaUriList3G: List<String>
    val mediaUriList4G: List<String>
    val mediaUriList5G: List<String>
    val mediaUriListWifi: List<String>
    val networkOperatorList: List<String>
    val batteryStatusList: List<BatteryStatus>
    val delayTimeMinutes: Int
    fun finishOnBufferLoad(): Boolean
    fun autoTestPeriodically(): Boolean

    /** The keys VideoSettingsResponse reads. */
    fun toJsonString(): String = JsonObject().apply {
        // Builds a fresh JSON array of strings, keeping the list order and any duplicates.
        fun list(values: List<String>) = JsonArray().apply { values.forEach { add(it) } }
        add("mediaUriList2G", list(mediaUriList2G))
        add("mediaUriList3G", list(mediaUriList3G))
        add("mediaUriList4G", list(mediaUriList4G))
        add("mediaUriList5G", list(mediaUriList5G))
        add("mediaUriListWifi", list(mediaUriListWifi))
        add("networkOperatorList", list(networkOperatorList))
        // Battery states are written as their value, not as their enum name.
        add("batteryStatusList", JsonArray().apply { batteryStatusList.forEach { add(it.value) } })
        addProperty("delayTimeMinutes", delayTimeMinutes)
        addProperty("finishOnBufferLoad", finishOnBufferLoad())
        addProperty("autoTestPeriodically", autoTestPeriodically())
    }.toString()

    /** Plays a file of this machine unless settings name others. */
    object VideoSettingsDefaults : VideoSettings {
        // Read once, when the object is first used; all five generations share this one-element
        // list.
        private val local = listOf(System.getProperty("weplansdk.video.url", "http://127.0.0.1:8080/video.mp4"))
        override val mediaUriList2G: List<String> = local
        override val mediaUriList3G: List<String> = local
        override val mediaUriList4G: List<String> = local
        override val mediaUriList5G: List<String> = local
        override val mediaUriListWifi: List<String> = local
        override val networkOperatorList: List<String> = emptyList()
        override val batteryStatusList: List<BatteryStatus> = listOf(BatteryStatus.CHARGING, BatteryStatus.FULL)
        // 1440 minutes is 24 hours.
        override val delayTimeMinutes: Int = 1440
        override fun finishOnBufferLoad(): Boolean = true
        override fun autoTestPeriodically(): Boolean = false
    }
}
