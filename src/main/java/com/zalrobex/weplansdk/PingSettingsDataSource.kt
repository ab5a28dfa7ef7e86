/*
 * Stores ping settings: update accepts any PingSettings, while get returns the source's own type
 * T.
 */
package com.zalrobex.weplansdk

/** Where the ping KPI's settings are kept. */
interface PingSettingsDataSource<T : PingSettings> {
    fun update(pingSettings: PingSettings)
    fun get(): T
}
