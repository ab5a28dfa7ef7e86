/*
 * Reads and replaces the stored settings of the network devices scan.
 */
package com.zalrobex.weplansdk

interface NetworkDevicesKpiSettingsRepository {
    fun getSettings(): NetworkDevicesSettings
    fun setSettings(settings: NetworkDevicesSettings)
}
