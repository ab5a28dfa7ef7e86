/*
 * Looks up a sensor type either by integer code or by string name, returning UNKNOWN for anything
 * unlisted. SensorAcquisitionSettings' name strings are mapped back to types this way.
 */
package com.zalrobex.weplansdk

/** An Android sensor type, by its code and its string name. */
enum class SensorType(val code: Int, val sensorName: String) {
    UNKNOWN(-1, "unknown"),
    ACCELEROMETER(1, "android.sensor.accelerometer"),
    MAGNETIC_FIELD(2, "android.sensor.magnetic_field"),
    GYROSCOPE(4, "android.sensor.gyroscope"),
    LIGHT(5, "android.sensor.light"),
    PRESSURE(6, "android.sensor.pressure"),
    PROXIMITY(8, "android.sensor.proximity"),
    GRAVITY(9, "android.sensor.gravity"),
    LINEAR_ACCELERATION(10, "android.sensor.linear_acceleration"),
    ROTATION_VECTOR(11, "android.sensor.rotation_vector"),
    RELATIVE_HUMIDITY(12, "android.sensor.relative_humidity"),
    AMBIENT_TEMPERATURE(13, "android.sensor.ambient_temperature"),
    STEP_DETECTOR(18, "android.sensor.step_detector"),
    STEP_COUNTER(19, "android.sensor.step_counter");

    companion object {
        /**
         * For example, 4 gives GYROSCOPE, while 3 or 7, which no constant uses, give UNKNOWN.
         */
        fun fromCode(code: Int): SensorType = values().firstOrNull { it.code == code } ?: UNKNOWN

        /**
         * Matching is exact and case-sensitive: "android.sensor.gyroscope" gives GYROSCOPE, but
         * "GYROSCOPE" gives UNKNOWN.
         */
        fun fromSensorName(name: String): SensorType = values().firstOrNull { it.sensorName == name } ?: UNKNOWN
    }
}
