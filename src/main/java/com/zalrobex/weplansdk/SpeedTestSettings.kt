/*
 * Exposes every speed test setting through getters: the test config, the candidate servers and how
 * one is picked, the ICMP ping parameters, the conditions for automatic tests, and ban times per
 * connection in minutes. SpeedTestSettingsDefaults targets a server on the local machine and keeps
 * automatic tests off.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint

/** The speed test KPI's settings: servers, test config, ping and when it runs by itself. */
interface SpeedTestSettings {
    fun getConfig(): SpeedTestConfig
    fun getServerList(): List<TestPoint>
    fun getServerSelectorType(): ServerSelectorType
    fun getPingIcmpSettings(): IcmpPingSettings
    fun autoTestPeriodically(): Boolean
    fun getMobileEnabledHourList(): List<Int>
    fun getConnectionList(): List<ConnectionType>
    fun getCoverageList(): List<CoverageType>
    fun getBanTimeMinutesMobile(): Int
    fun getBanTimeMinutesWifi(): Int
    fun getBanTimeMinutesDefault(): Int

    /** Tests against a server of this machine unless settings name others. */
    object SpeedTestSettingsDefaults : SpeedTestSettings {
        /**
         * Built once, when the object is first used, so the system property override is read only
         * then and later changes to the property are not seen.
         */
        private val localServer = object : TestPoint {
            override val name = "local"
            override val server = System.getProperty("weplansdk.speedtest.url", "http://127.0.0.1:8080/")
            override val downloadUrl = "garbage.php"
            override val uploadUrl = "empty.php"
            override val pingURL = "empty.php"
        }
        private val icmp = object : IcmpPingSettings {
            // Five pings 0.2 s apart span about 0.8 s from the first to the last.
            override fun getUrl(): String = "127.0.0.1"
            override fun getCount(): Int = 5
            override fun getIntervalInSeconds(): Double = 0.2
        }

        override fun getConfig(): SpeedTestConfig = SpeedTestConfig.SpeedTestDefaults
        override fun getServerList(): List<TestPoint> = listOf(localServer)
        override fun getServerSelectorType(): ServerSelectorType = ServerSelectorType.Default
        override fun getPingIcmpSettings(): IcmpPingSettings = icmp
        override fun autoTestPeriodically(): Boolean = false
        override fun getMobileEnabledHourList(): List<Int> = emptyList()
        override fun getConnectionList(): List<ConnectionType> = listOf(ConnectionType.WIFI)
        override fun getCoverageList(): List<CoverageType> = listOf(CoverageType.COVERAGE_ON)
        /**
         * 1440 minutes is 24 hours; wifi's 360 minutes is 6 hours.
         */
        override fun getBanTimeMinutesMobile(): Int = 1440
        override fun getBanTimeMinutesWifi(): Int = 360
        override fun getBanTimeMinutesDefault(): Int = 1440
    }
}
