/*
 * Settings for the sensor window that classifies motion. Default gives one fixed set of values.
 */
package com.zalrobex.weplansdk

/** The sensor window used to tell still, walking and moving apart. */
interface SensorListWindowSettings {
    val windowDurationInSeconds: Int
    val sensorDelayInMicroSeconds: Int
    val sensorTypeList: List<SensorType>
    val strictStillPercentile: Double
    val softStillPercentile: Double
    val walkingPercentile: Double

    object Default : SensorListWindowSettings {
        override val windowDurationInSeconds: Int = 10
        /**
         * 200_000 microseconds asks for one sample every 0.2 s, which over the default 10-second
         * window is nominally 50 readings per sensor.
         */
        override val sensorDelayInMicroSeconds: Int = 200_000
        override val sensorTypeList: List<SensorType> = listOf(SensorType.ACCELEROMETER)
        /**
         * The percentiles are fractions between 0 and 1. In Default, strict still is above soft
         * still, which is above walking.
         */
        override val strictStillPercentile: Double = 0.9
        override val softStillPercentile: Double = 0.75
        override val walkingPercentile: Double = 0.5
    }
}
