/*
 * Answers through a callback, not a return value, whether the SDK may start.
 */
package com.zalrobex.weplansdk

/** Whether the SDK may run now. */
interface SdkRepository {
    fun checkCanStart(callback: (Boolean) -> Unit)
}
