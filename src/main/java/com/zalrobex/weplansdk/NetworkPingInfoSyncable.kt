/*
 * Synced ping result for one URL; the packet counts are always present, while rtt and jitter may
 * be null.
 */
package com.zalrobex.weplansdk

/** One ping run to a host: the packet counts, round-trip times, jitter and each reply. */
interface NetworkPingInfoSyncable : EventualDatableKpi, Syncable {
    val url: String
    val packet: Ping.PingInfo.PingPacket
    val rtt: Ping.PingInfo.PingSummary?
    val jitter: Ping.PingInfo.PingJitter?
    val records: List<Ping.PingRecord>
}
