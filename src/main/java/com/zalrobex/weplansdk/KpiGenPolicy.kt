/*
 * Read-only view of a KPI's generation switch, its time granularity in minutes and its location
 * filter.
 */
package com.zalrobex.weplansdk

/** Whether a KPI is generated, at which granularity, and whether it is filtered by location. */
interface KpiGenPolicy {
    fun isEnabled(): Boolean
    fun getGranularityInMinutes(): Int
    fun applyGeoReferenceFilter(): Boolean
}
