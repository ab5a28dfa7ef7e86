/*
 * Maps a JSON video-test settings payload onto the SDK's VideoSettings contract through Gson's
 * @Expose and @SerializedName annotations. Each raw* field starts from the matching SDK default,
 * and the overriding getters clean or convert it on every read. String lists drop empty entries,
 * while battery states travel as ints and are turned back into BatteryStatus values.
 */
package com.zalrobex.sdk.core.repository.server.datasource.api.response.kpi

import com.zalrobex.weplansdk.BatteryStatus
import com.zalrobex.weplansdk.VideoSettings
import com.zalrobex.weplansdk.VideoSettings.VideoSettingsDefaults
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VideoSettingsResponse: VideoSettings {

    /**
     * One media URI list per network generation plus one for Wi-Fi, each filtered by its getter
     * below.
     */
    @Expose
    @SerializedName("mediaUriList2G")
    val rawMediaUriList2G: List<String> = VideoSettingsDefaults.mediaUriList2G
    @Expose
    @SerializedName("mediaUriList3G")
    val rawMediaUriList3G: List<String> = VideoSettingsDefaults.mediaUriList3G
    @Expose
    @SerializedName("mediaUriList4G")
    val rawMediaUriList4G: List<String> = VideoSettingsDefaults.mediaUriList4G
    @Expose
    @SerializedName("mediaUriList5G")
    val rawMediaUriList5G: List<String> = VideoSettingsDefaults.mediaUriList5G
    @Expose
    @SerializedName("mediaUriListWifi")
    val rawMediaUriListWifi: List<String> = VideoSettingsDefaults.mediaUriListWifi
    @Expose
    @SerializedName("networkOperatorList")
    val rawNetworkOperatorList: List<String> = VideoSettingsDefaults.networkOperatorList
    /**
     * Battery states are stored as their int values so the payload can carry them;
     * batteryStatusList converts them back.
     */
    @Expose
    @SerializedName("batteryStatusList")
    val rawBatteryStatusList: List<Int> = VideoSettingsDefaults.batteryStatusList.map { it.value }
    @Expose
    @SerializedName("delayTimeMinutes")
    val rawDelayTimeMinutes: Int = VideoSettingsDefaults.delayTimeMinutes

    /**
     * Both flags are functions on the defaults object, so each default is computed once, when this
     * object is built.
     */
    @Expose
    @SerializedName("finishOnBufferLoad")
    val rawFinishOnBufferLoad: Boolean = VideoSettingsDefaults.finishOnBufferLoad()

    @Expose
    @SerializedName("autoTestPeriodically")
    val rawAutoTestPeriodically: Boolean = VideoSettingsDefaults.autoTestPeriodically()

    /**
     * Empty strings are dropped on every read, e.g. ["", "uri"] gives ["uri"], and a list holding
     * only empty strings gives an empty list.
     */
    override val mediaUriList2G: List<String> get() = rawMediaUriList2G.filter { it.isNotEmpty() }

    override val mediaUriList3G: List<String> get() = rawMediaUriList3G.filter { it.isNotEmpty() }

    override val mediaUriList4G: List<String> get() = rawMediaUriList4G.filter { it.isNotEmpty() }

    override val mediaUriList5G: List<String> get() = rawMediaUriList5G.filter { it.isNotEmpty() }

    override val mediaUriListWifi: List<String> get() = rawMediaUriListWifi.filter { it.isNotEmpty() }

    /**
     * Same filtering as the media lists, so a blank operator entry never reaches callers.
     */
    override val networkOperatorList: List<String> get() = rawNetworkOperatorList.filter { it.isNotEmpty() }

    /**
     * Not filtered: each int is passed to BatteryStatus.from as it stands, and the list is rebuilt
     * on each read.
     */
    override val batteryStatusList: List<BatteryStatus> get() = rawBatteryStatusList.map { BatteryStatus.from(it) }

    override val delayTimeMinutes: Int get() = rawDelayTimeMinutes

    override fun finishOnBufferLoad(): Boolean = rawFinishOnBufferLoad

    override fun autoTestPeriodically() = rawAutoTestPeriodically

}
