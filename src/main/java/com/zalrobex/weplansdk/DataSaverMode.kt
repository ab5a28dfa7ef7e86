/*
 * get maps any value without a constant, such as 0 or 5, to Unknown, so an unread status and an
 * unknown code look the same.
 */
package com.zalrobex.weplansdk

/** The data saver state, with ConnectivityManager's RESTRICT_BACKGROUND_STATUS codes as value. */
enum class DataSaverMode(val value: Int) {
    Unknown(0),
    Disabled(1),
    Whitelisted(2),
    Enabled(3);

    companion object {
        fun get(value: Int): DataSaverMode = values().firstOrNull { it.value == value } ?: Unknown
    }
}
