/*
 * Converts integer screen codes to states and back.
 */
package com.zalrobex.weplansdk

/** Whether the screen is on; stored as value. */
enum class ScreenState(val value: Int) {
    UNKNOWN(-1),
    ACTIVE(1),
    INACTIVE(0);

    /** On counts as true; unknown reads as off. */
    fun asBoolean(): Boolean = this == ACTIVE

    companion object {
        /**
         * For example, 1 gives ACTIVE and 0 gives INACTIVE. 5 matches nothing, so firstOrNull
         * yields null and the result is UNKNOWN.
         */
        fun fromValue(value: Int): ScreenState = values().firstOrNull { it.value == value } ?: UNKNOWN
        /**
         * Same lookup as fromValue, under a second name.
         */
        fun get(value: Int): ScreenState = fromValue(value)
    }
}
