/*
 * Maps stored integers to app states, and any value outside -1 to 3 gives Unknown.
 */
package com.zalrobex.weplansdk

/** Whether an app is installed, enabled or gone; stored as its value. */
enum class AppState(private val value: Int) {
    Unknown(-1),
    Installed(0),
    Enabled(1),
    Disabled(2),
    Uninstalled(3);

    fun getValue(): Int = value

    companion object {
        fun fromValue(value: Int): AppState = values().firstOrNull { it.value == value } ?: Unknown
    }
}
