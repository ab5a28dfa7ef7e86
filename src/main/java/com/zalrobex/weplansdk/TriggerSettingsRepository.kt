/*
 * Saves trigger settings; registered callbacks are how other code learns of them.
 */
package com.zalrobex.weplansdk

interface TriggerSettingsRepository {
    /** The callback gets the current settings and each later change. */
    fun addCallback(callback: (TriggerSettings) -> Unit)
    fun saveTriggerSettings(triggerSettings: TriggerSettings)
}
