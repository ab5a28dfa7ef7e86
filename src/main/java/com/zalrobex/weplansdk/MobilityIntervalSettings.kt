/*
 * Tuning values for mobility detection from cell changes and location speed, with a Default set.
 */
package com.zalrobex.weplansdk

/** Thresholds of the mobility detection from cells and location speed. */
interface MobilityIntervalSettings {
    val isEnabled: Boolean
    val minWindowsForMobilityChange: Int
    val hintMaxTimeCellMinutes: Int
    val hintNeighboringCellsMin: Int
    val hintCellsMinForInVehicle: Int
    val hintCellsMaxForStill: Int
    val hintConcentratedCellsMinForInVehicle: Int
    val triggerLockGpsSpeed: Double
    val unlockStillLocationDistance: Int

    /**
     * Default keeps hintCellsMaxForStill (1) below hintCellsMinForInVehicle (4), so no cell count
     * meets both thresholds, and a count of 2 or 3 meets neither.
     */
    object Default : MobilityIntervalSettings {
        override val isEnabled: Boolean = true
        override val minWindowsForMobilityChange: Int = 2
        override val hintMaxTimeCellMinutes: Int = 10
        override val hintNeighboringCellsMin: Int = 3
        override val hintCellsMinForInVehicle: Int = 4
        override val hintCellsMaxForStill: Int = 1
        override val hintConcentratedCellsMinForInVehicle: Int = 3
        override val triggerLockGpsSpeed: Double = 5.0
        override val unlockStillLocationDistance: Int = 100
    }
}
