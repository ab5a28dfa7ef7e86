/*
 * Screen orientations by code; get maps any unlisted code, e.g. 3, to Unknown.
 */
package com.zalrobex.weplansdk

/** The screen orientation, with Configuration's codes as value. */
enum class Orientation(val value: Int) {
    Unknown(0),
    Portrait(1),
    Landscape(2);

    companion object {
        fun get(value: Int): Orientation = values().firstOrNull { it.value == value } ?: Unknown
    }
}
