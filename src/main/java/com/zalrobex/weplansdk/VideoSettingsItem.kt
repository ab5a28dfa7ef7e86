package com.zalrobex.weplansdk

/** What the video KPI plays per network generation, and when it runs. */
interface VideoSettingsItem {
    fun getMediaUriList2G(): List<String>
    fun getMediaUriList3G(): List<String>
    fun getMediaUriList4G(): List<String>
    fun getMediaUriList5G(): List<String>
    fun getMediaUriListWifi(): List<String>
    fun getNetworkOperatorList(): List<String>
    fun getBatteryStatusList(): List<BatteryStatus>
    fun getDelayTimeMinutes(): Int
    fun finishOnBufferLoad(): Boolean
    fun autoTestPeriodically(): Boolean

    /** Plays media of this machine unless settings name others. */
    object Default : VideoSettingsItem {
        private val local = listOf(System.getProperty("weplansdk.video.url", "http://127.0.0.1:8080/video.mp4"))
        override fun getMediaUriList2G(): List<String> = local
        override fun getMediaUriList3G(): List<String> = local
        override fun getMediaUriList4G(): List<String> = local
        override fun getMediaUriList5G(): List<String> = local
        override fun getMediaUriListWifi(): List<String> = local
        override fun getNetworkOperatorList(): List<String> = emptyList()
        override fun getBatteryStatusList(): List<BatteryStatus> = listOf(BatteryStatus.CHARGING, BatteryStatus.FULL)
        override fun getDelayTimeMinutes(): Int = 1440
        override fun finishOnBufferLoad(): Boolean = true
        override fun autoTestPeriodically(): Boolean = false
    }
}
