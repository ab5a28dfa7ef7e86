/*
 * Defines the location request settings for each LocationProfileLevel and, through Config, which
 * level each device state uses; DefaultSettings supplies both. A caller maps a state to its level
 * through Config, then maps that level to its WeplanLocationSettings through the matching Settings
 * property.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.location.domain.model.WeplanLocationSettings

/** Location request settings per profile level, and which level each device state uses. */
interface ProfileLocation {

    /**
     * Holds one WeplanLocationSettings per level, named like the LocationProfileLevel constants.
     */
    interface Settings {
        val config: Config
        val none: WeplanLocationSettings
        val low: WeplanLocationSettings
        val balanced: WeplanLocationSettings
        val high: WeplanLocationSettings
        val intense: WeplanLocationSettings
    }

    interface Config {
        val appForeground: LocationProfileLevel
        val coverageOff: LocationProfileLevel
        val coverageLimited: LocationProfileLevel
        val coverageNull: LocationProfileLevel
        val onFoot: LocationProfileLevel
        val walking: LocationProfileLevel
        val running: LocationProfileLevel
        val inVehicle: LocationProfileLevel
        val onBicycle: LocationProfileLevel
        val still: LocationProfileLevel
        val tilting: LocationProfileLevel
        val unknown: LocationProfileLevel

        /**
         * Default uses High for app foreground and in vehicle, Balanced for on foot, walking,
         * running and bicycle, None for coverageNull, and Low for the rest.
         */
        object Default : Config {
            override val appForeground = LocationProfileLevel.High
            override val coverageOff = LocationProfileLevel.Low
            override val coverageLimited = LocationProfileLevel.Low
            override val coverageNull = LocationProfileLevel.None
            override val onFoot = LocationProfileLevel.Balanced
            override val walking = LocationProfileLevel.Balanced
            override val running = LocationProfileLevel.Balanced
            override val inVehicle = LocationProfileLevel.High
            override val onBicycle = LocationProfileLevel.Balanced
            override val still = LocationProfileLevel.Low
            override val tilting = LocationProfileLevel.Low
            override val unknown = LocationProfileLevel.Low
        }
    }

    object DefaultSettings : Settings {
        /**
         * Each level delegates to WeplanLocationSettings.Default and overrides only the priority,
         * the interval and the minimum interval. The minimum is half the interval by integer
         * division, e.g. 60,000 gives 30,000 and 5,000 gives 2,500.
         */
        private fun level(priority: WeplanLocationSettings.LocationPriority, interval: Long) = object : WeplanLocationSettings by WeplanLocationSettings.Default {
            override val priority = priority
            override val intervalInMillis = interval
            override val minIntervalInMillis = interval / 2
        }

        override val config: Config = Config.Default
        override val none: WeplanLocationSettings = level(WeplanLocationSettings.LocationPriority.NoPower, 600_000L)
        override val low: WeplanLocationSettings = level(WeplanLocationSettings.LocationPriority.LowPower, 300_000L)
        override val balanced: WeplanLocationSettings = level(WeplanLocationSettings.LocationPriority.BalancedPowerAccuracy, 60_000L)
        override val high: WeplanLocationSettings = level(WeplanLocationSettings.LocationPriority.HighAccuracy, 30_000L)
        /**
         * High and intense share the HighAccuracy priority and differ only in interval, 30,000
         * versus 5,000.
         */
        override val intense: WeplanLocationSettings = level(WeplanLocationSettings.LocationPriority.HighAccuracy, 5_000L)
    }
}
