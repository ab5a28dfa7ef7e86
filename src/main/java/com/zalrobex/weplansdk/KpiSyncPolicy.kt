/*
 * Sync limits per KPI: separate timing on the mobile network and on Wi-Fi, plus item and
 * collection caps.
 */
package com.zalrobex.weplansdk

/** How often and how much of a KPI is sent, and how it is serialized. */
interface KpiSyncPolicy {
    val timeNetwork: Long
    val timeWifi: Long
    val itemLimit: Int
    val collectionLimit: Int
    val serializationMethod: SerializationMethod
}
