/*
 * Reads and replaces the stored indoor settings as one whole object.
 */
package com.zalrobex.weplansdk

interface IndoorSettingsRepository {
    fun getSettings(): IndoorSettings
    fun setSettings(settings: IndoorSettings)
}
