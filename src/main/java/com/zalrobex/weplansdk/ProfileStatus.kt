/*
 * Profile on/off status by stored string.
 */
package com.zalrobex.weplansdk

/** Whether a location profile is on for a device state; stored as its value. */
enum class ProfileStatus(val value: String) {
    Unknown("unknown"),
    Enabled("enabled"),
    Disabled("disabled");

    companion object {
        /**
         * Matches value exactly: "enabled" gives Enabled, while "Enabled" or any other string
         * gives Unknown.
         */
        fun fromString(value: String): ProfileStatus = values().firstOrNull { it.value == value } ?: Unknown
    }
}
