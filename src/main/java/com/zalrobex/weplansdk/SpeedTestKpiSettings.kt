/*
 * Holds the conditions for unattended speed tests as lists of allowed connections, coverage and
 * screen states, plus a separate ban time for mobile, wifi and other connections.
 */
package com.zalrobex.weplansdk

/** When the speed test runs by itself, and its ban times per connection. */
interface SpeedTestKpiSettings {
    val autoTest: Boolean
    val connectionList: List<ConnectionType>
    val coverageList: List<Coverage>
    val screenStateList: List<ScreenState>
    val banTimeMobile: Int
    val banTimeWifi: Int
    val banTimeDefault: Int

    /**
     * Automatic tests are off. The mobile and default ban times are four times wifi's, 1440
     * against 360.
     */
    object Default : SpeedTestKpiSettings {
        override val autoTest: Boolean = false
        override val connectionList: List<ConnectionType> = listOf(ConnectionType.WIFI)
        override val coverageList: List<Coverage> = listOf(CoverageType.COVERAGE_ON)
        override val screenStateList: List<ScreenState> = listOf(ScreenState.ACTIVE)
        override val banTimeMobile: Int = 1440
        override val banTimeWifi: Int = 360
        override val banTimeDefault: Int = 1440
    }
}
