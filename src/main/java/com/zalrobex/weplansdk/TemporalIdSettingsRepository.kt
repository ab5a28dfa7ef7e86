/*
 * Holds the current settings of type T and saves replacements.
 */
package com.zalrobex.weplansdk

interface TemporalIdSettingsRepository<T : TemporalIdSettings> {
    val settings: T
    fun saveSettings(settings: T)
}
