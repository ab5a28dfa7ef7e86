/*
 * Chooses which speed test phases run and with what settings. SpeedTestDefaults runs ping,
 * download and upload, each with its own defaults object.
 */
package com.zalrobex.weplansdk

/** Which parts of a speed test run, and with which settings. */
interface SpeedTestConfig {
    val downloadSettings: DownloadSettings
    val uploadSettings: UploadConfig
    val pingSettings: PingConfig

    /**
     * Each flag switches one phase on or off independently of that phase's settings object.
     */
    fun doDownloadTest(): Boolean
    fun doPingTest(): Boolean
    fun doUploadTest(): Boolean

    object SpeedTestDefaults : SpeedTestConfig {
        override val downloadSettings: DownloadSettings = DownloadSettings.DownloadSettingsDefaults
        override val uploadSettings: UploadConfig = UploadConfig.UploadConfigDefaults
        override val pingSettings: PingConfig = PingConfig.PingConfigDefaults
        override fun doDownloadTest(): Boolean = true
        override fun doPingTest(): Boolean = true
        override fun doUploadTest(): Boolean = true
    }
}
