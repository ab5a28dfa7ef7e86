/*
 * Holds, for each device state (app in foreground, coverage kind, mobility), whether location
 * profiles stay enabled, with a fixed Defaults set.
 */
package com.zalrobex.weplansdk

/** Which device states keep location profiles on. */
interface LocationProfiles {

    /**
     * These are the same states that ProfileLocation.Config lists, but here each gets an on/off
     * status instead of a LocationProfileLevel.
     */
    interface ProfileConfig {
        val appForeground: ProfileStatus
        val coverageOff: ProfileStatus
        val coverageLimited: ProfileStatus
        val coverageNull: ProfileStatus
        val onFootProfile: ProfileStatus
        val walkingProfile: ProfileStatus
        val runningProfile: ProfileStatus
        val inVehicleProfile: ProfileStatus
        val onBicycleProfile: ProfileStatus
        val stillProfile: ProfileStatus
        val tiltingProfile: ProfileStatus
        val unknownProfile: ProfileStatus

        /**
         * Defaults disable only coverageOff, coverageNull, still and tilting; every other state,
         * unknownProfile included, is Enabled, and no default uses ProfileStatus.Unknown.
         */
        object Defaults : ProfileConfig {
            override val appForeground = ProfileStatus.Enabled
            override val coverageOff = ProfileStatus.Disabled
            override val coverageLimited = ProfileStatus.Enabled
            override val coverageNull = ProfileStatus.Disabled
            override val onFootProfile = ProfileStatus.Enabled
            override val walkingProfile = ProfileStatus.Enabled
            override val runningProfile = ProfileStatus.Enabled
            override val inVehicleProfile = ProfileStatus.Enabled
            override val onBicycleProfile = ProfileStatus.Enabled
            override val stillProfile = ProfileStatus.Disabled
            override val tiltingProfile = ProfileStatus.Disabled
            override val unknownProfile = ProfileStatus.Enabled
        }
    }
}
