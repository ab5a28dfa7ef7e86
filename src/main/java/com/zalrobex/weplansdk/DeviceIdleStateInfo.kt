/*
 * Default reports the device as awake, in neither light nor deep idle.
 */
package com.zalrobex.weplansdk

/** Whether the device is in light or deep idle (doze). */
interface DeviceIdleStateInfo {
    val light: Boolean
    val deep: Boolean

    object Default : DeviceIdleStateInfo {
        override val light: Boolean = false
        override val deep: Boolean = false
    }
}
