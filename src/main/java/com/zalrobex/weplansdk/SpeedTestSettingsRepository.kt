/*
 * Loads and saves speed test settings, and keeps the latest timestamp recorded for each connection
 * type.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

interface SpeedTestSettingsRepository {
    fun getSettings(): SpeedTestSettings
    fun saveSettings(settings: SpeedTestSettings)
    fun getLatestTimestamp(connection: ConnectionType): WeplanDate
    fun saveLatestTimestamp(connection: ConnectionType, date: WeplanDate)
}
