/*
 * Holds the install type of an app, which is stored as an integer.
 */
package com.zalrobex.weplansdk

/** An installed app, as the app KPIs see it. */
interface App {

    /** How the app got on the device; stored as its value. */
    enum class InstallType(private val value: Int) {
        Unknown(-1),
        System(0),
        User(1),
        Preinstalled(2);

        fun getValue(): Int = value

        companion object {
            /**
             * Any value outside -1 to 2, such as 5, maps to Unknown.
             */
            fun fromValue(value: Int): InstallType = values().firstOrNull { it.value == value } ?: Unknown
        }
    }
}
