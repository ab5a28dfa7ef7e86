/*
 * Maps BatteryManager status codes to charging states.
 */
package com.zalrobex.weplansdk

/** The battery charging state, with Android's BatteryManager status codes as value. */
enum class BatteryStatus(val value: Int) {
    UNKNOWN(1),
    CHARGING(2),
    DISCHARGING(3),
    NOT_CHARGING(4),
    FULL(5);

    companion object {
        /**
         * Any other code, such as 0, maps to UNKNOWN, and from performs the same lookup under
         * another name.
         */
        fun fromValue(value: Int): BatteryStatus = values().firstOrNull { it.value == value } ?: UNKNOWN
        fun from(value: Int): BatteryStatus = fromValue(value)
    }
}
