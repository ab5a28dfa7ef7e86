/*
 * Bundles the base throughput settings with one ThroughputSettings per network generation and for
 * Wi-Fi; Default points all of them at their defaults.
 */
package com.zalrobex.weplansdk

/** Throughput settings per network generation and for wifi. */
interface ProfileThroughputSettings {
    val base: BaseThroughputSettings
    val profile2G: ThroughputSettings
    val profile3G: ThroughputSettings
    val profile4G: ThroughputSettings
    val profile5G: ThroughputSettings
    val profileWifi: ThroughputSettings

    object Default : ProfileThroughputSettings {
        override val base: BaseThroughputSettings = BaseThroughputSettings.Default
        /**
         * All five profiles in Default are the same ThroughputSettings.Default object, so
         * per-generation differences need a custom implementation.
         */
        override val profile2G: ThroughputSettings = ThroughputSettings.Default
        override val profile3G: ThroughputSettings = ThroughputSettings.Default
        override val profile4G: ThroughputSettings = ThroughputSettings.Default
        override val profile5G: ThroughputSettings = ThroughputSettings.Default
        override val profileWifi: ThroughputSettings = ThroughputSettings.Default
    }
}
