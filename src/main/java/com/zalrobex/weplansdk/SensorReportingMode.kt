/*
 * Turns a sensor's integer reporting mode into a constant.
 */
package com.zalrobex.weplansdk

/** A sensor's reporting mode, with android.hardware.Sensor's codes. */
enum class SensorReportingMode(val code: Int) {
    UNKNOWN(-1),
    CONTINUOUS(0),
    ON_CHANGE(1),
    ONE_SHOT(2),
    SPECIAL_TRIGGER(3);

    companion object {
        /**
         * Codes 0 to 3 map directly. Any other code, as well as -1 itself, gives UNKNOWN.
         */
        fun fromCode(code: Int): SensorReportingMode = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
