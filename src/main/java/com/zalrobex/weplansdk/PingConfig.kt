/*
 * Ping settings for the speed test; PingConfigDefaults uses the default connection settings and 10
 * pings.
 */
package com.zalrobex.weplansdk

/** The speed test's ping: its connection and how many pings. */
interface PingConfig {
    val connectionSettings: ConnectionSettings
    val countPing: Int

    object PingConfigDefaults : PingConfig {
        override val connectionSettings: ConnectionSettings = ConnectionSettings.Default
        override val countPing: Int = 10
    }
}
