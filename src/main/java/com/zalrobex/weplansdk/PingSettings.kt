/*
 * Ping KPI settings with a Default: one host, 5 pings at a 0.2 s interval, a 60-minute ban, a
 * packet size of 56, and records not kept.
 */
package com.zalrobex.weplansdk

/** What the ping KPI pings, how often, and whether it keeps each record. */
interface PingSettings {
    val urlList: List<String>
    val count: Int
    val intervalSeconds: Double
    val banTimeMinutes: Int
    val saveRecords: Boolean
    val packetSize: Int

    object Default : PingSettings {
        override val urlList: List<String> = listOf("127.0.0.1")
        override val count: Int = 5
        override val intervalSeconds: Double = 0.2
        override val banTimeMinutes: Int = 60
        override val saveRecords: Boolean = false
        override val packetSize: Int = 56
    }
}
