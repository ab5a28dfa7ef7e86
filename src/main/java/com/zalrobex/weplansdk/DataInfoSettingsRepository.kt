/*
 * Reads and replaces the stored data-retention settings as one whole object.
 */
package com.zalrobex.weplansdk

interface DataInfoSettingsRepository {
    fun getSettings(): DataInfoSettings
    fun setSettings(settings: DataInfoSettings)
}
