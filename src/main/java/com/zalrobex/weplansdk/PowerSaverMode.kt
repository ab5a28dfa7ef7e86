/*
 * Power saving state with integer codes; asBoolean is true only for On.
 */
package com.zalrobex.weplansdk

/** Whether power saving is on; unknown reads as off. */
enum class PowerSaverMode(val value: Int) {
    Unknown(-1),
    Off(0),
    On(1);

    fun asBoolean(): Boolean = this == On
}
