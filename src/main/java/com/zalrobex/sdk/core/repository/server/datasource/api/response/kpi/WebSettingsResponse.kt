/*
 * Holds web analysis settings parsed from JSON by Gson: a "base" block with the URL list, ban time
 * and timing flag, plus one wait-time profile per network type (2G, 3G, 4G, 5G, Wi-Fi). Every
 * field starts from WebSettings.Default or WebAnalysisSettings.Default. When Gson builds the
 * object through its no-argument constructor, a key missing from the JSON leaves that default in
 * place. The interface getters read straight through to these parsed fields.
 */
package com.zalrobex.sdk.core.repository.server.datasource.api.response.kpi

import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebSettings
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class WebSettingsResponse : WebSettings {

    /**
     * Supplies banTimeInMinutes, urlList and saveRawTimingInfo below; if "base" is absent, each of
     * those returns its default.
     */
    @SerializedName("base")
    @Expose
    val base = BaseWebSettingsResponse()

    /**
     * Each profile key maps to its own AnalysisResponse; a missing profile, for example no
     * "profile5g", yields the default load and max wait times for that network.
     */
    @SerializedName("profile2g")
    @Expose
    val raw2gWebAnalysisSettings: AnalysisResponse = AnalysisResponse()

    @SerializedName("profile3g")
    @Expose
    val raw3gWebAnalysisSettings: AnalysisResponse = AnalysisResponse()

    @SerializedName("profile4g")
    @Expose
    val raw4gWebAnalysisSettings: AnalysisResponse = AnalysisResponse()

    @SerializedName("profile5g")
    @Expose
    val raw5gWebAnalysisSettings: AnalysisResponse = AnalysisResponse()


    @SerializedName("profileWifi")
    @Expose
    val rawWifiWebAnalysisSettings: AnalysisResponse = AnalysisResponse()

    override fun get2gWebAnalysisSettings(): WebAnalysisSettings = raw2gWebAnalysisSettings
    override fun get3gWebAnalysisSettings(): WebAnalysisSettings = raw3gWebAnalysisSettings
    override fun get4gWebAnalysisSettings(): WebAnalysisSettings = raw4gWebAnalysisSettings
    override fun get5gWebAnalysisSettings(): WebAnalysisSettings = raw5gWebAnalysisSettings

    override val banTimeInMinutes: Int get() = base.rawBanTimeInMinutes

    override val urlList: List<String> get() = base.rawUrlList

    override fun getWifiWebAnalysisSettings(): WebAnalysisSettings = rawWifiWebAnalysisSettings

    /**
     * Read from the "syncTimingInfo" key, not from a key matching this method's name.
     */
    override fun saveRawTimingInfo(): Boolean = base.rawSaveTiming


    class BaseWebSettingsResponse {
        @Expose
        @SerializedName("urlList")
        val rawUrlList: List<String> = WebSettings.Default.urlList


        @Expose
        @SerializedName("banTime")
        val rawBanTimeInMinutes: Int = WebSettings.Default.banTimeInMinutes


        @Expose
        @SerializedName("syncTimingInfo")
        val rawSaveTiming: Boolean = WebSettings.Default.saveRawTimingInfo()
    }

    class AnalysisResponse : WebAnalysisSettings {

        @Expose
        @SerializedName("loadWaitMillis")
        val rawLoadWaitTime: Long = WebAnalysisSettings.Default.loadWaitTimeMillis

        @Expose
        @SerializedName("maxWaitMillis")
        val rawMaxWaitTime: Long = WebAnalysisSettings.Default.maxWaitTimeMillis

        override val loadWaitTimeMillis: Long get() = rawLoadWaitTime

        override val maxWaitTimeMillis: Long get() = rawMaxWaitTime

        /**
         * Written through the shared WebAnalysisSettings converter.
         */
        override fun toJsonString(): String {
            return WebAnalysisSettings.toJsonString(this)
        }
    }
}
