/*
 * Maps stored integers back to alarm scheduling modes.
 */
package com.zalrobex.weplansdk

/** How the interval alarm is scheduled; stored as its value. */
enum class AlarmIntervalType(private val value: Int) {
    Exact(0),
    Inexact(1),
    Window(2);

    fun getValue(): Int = value

    companion object {
        val Default = Inexact

        /**
         * An unknown value, such as 7, gives Default, so a bad stored setting still yields an
         * inexact alarm.
         */
        fun get(value: Int): AlarmIntervalType = values().firstOrNull { it.value == value } ?: Default
    }
}
