package com.zalrobex.weplansdk

/** What the web KPI loads, how often, and the analysis settings per network generation. */
interface WebSettings {
    val urlList: List<String>
    val banTimeInMinutes: Int

    fun saveRawTimingInfo(): Boolean
    fun get2gWebAnalysisSettings(): WebAnalysisSettings
    fun get3gWebAnalysisSettings(): WebAnalysisSettings
    fun get4gWebAnalysisSettings(): WebAnalysisSettings
    fun get5gWebAnalysisSettings(): WebAnalysisSettings
    fun getWifiWebAnalysisSettings(): WebAnalysisSettings

    /** Loads a page of this machine unless settings name others. */
    object Default : WebSettings {
        override val urlList: List<String> = listOf(System.getProperty("weplansdk.web.url", "http://127.0.0.1:8080/"))
        override val banTimeInMinutes: Int = 360
        override fun saveRawTimingInfo(): Boolean = false
        override fun get2gWebAnalysisSettings(): WebAnalysisSettings = WebAnalysisSettings.Default
        override fun get3gWebAnalysisSettings(): WebAnalysisSettings = WebAnalysisSettings.Default
        override fun get4gWebAnalysisSettings(): WebAnalysisSettings = WebAnalysisSettings.Default
        override fun get5gWebAnalysisSettings(): WebAnalysisSettings = WebAnalysisSettings.Default
        override fun getWifiWebAnalysisSettings(): WebAnalysisSettings = WebAnalysisSettings.Default
    }
}
