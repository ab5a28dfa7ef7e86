/*
 * Three read-only values. Default allows temporal ids, valid for 30 days, and keeps real account
 * info disabled.
 */
package com.zalrobex.weplansdk

/** Whether a temporal id may stand for the account, and for how many days it is valid. */
interface TemporalIdSettings {
    val realAccountInfoEnabled: Boolean
    val canUseTemporalId: Boolean
    val validDays: Int

    object Default : TemporalIdSettings {
        override val realAccountInfoEnabled: Boolean = false
        override val canUseTemporalId: Boolean = true
        override val validDays: Int = 30
    }
}
