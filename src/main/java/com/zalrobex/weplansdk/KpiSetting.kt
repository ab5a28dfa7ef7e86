/*
 * Pairs a KPI's generation policy with its sync policy.
 */
package com.zalrobex.weplansdk

/** A KPI's generation and sync policies; either may be absent. */
interface KpiSetting {
    val genPolicy: KpiGenPolicy?
    val syncPolicy: KpiSyncPolicy?
}
