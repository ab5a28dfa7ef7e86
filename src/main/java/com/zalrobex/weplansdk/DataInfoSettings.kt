/*
 * DataInfoSettingsDefaults turns deletion on and keeps 7 days of data.
 */
package com.zalrobex.weplansdk

/** Whether old stored data is deleted, and after how many days. */
interface DataInfoSettings {
    val isDeleteOld: Boolean
    val validDays: Int

    object DataInfoSettingsDefaults : DataInfoSettings {
        override val isDeleteOld: Boolean = true
        override val validDays: Int = 7
    }
}
