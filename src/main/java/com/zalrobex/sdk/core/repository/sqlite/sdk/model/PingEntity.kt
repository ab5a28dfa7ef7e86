/*
 * Stores one ping measurement as a row whose nested results are JSON text, and exposes it as a
 * NetworkPingInfoSyncable. setCustomData serializes the packet counts, the optional round-trip and
 * jitter summaries and the list of replies. The getters parse each column again on every read.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.NetworkPingInfoSyncable
import com.zalrobex.weplansdk.Ping
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per ping run to a host: packet counts, round-trip times, jitter and each reply. */
@DatabaseTable(tableName = "ping")
class PingEntity : EventSyncableEntity<NetworkPingInfoSyncable>(), NetworkPingInfoSyncable {

    @DatabaseField(columnName = "url")
    private var urlValue: String = ""

    @DatabaseField(columnName = "packet")
    private var packetJson: String? = null

    @DatabaseField(columnName = "rtt")
    private var rttJson: String? = null

    @DatabaseField(columnName = "jitter")
    private var jitterJson: String? = null

    /**
     * Starts as an empty JSON array, so records reads as an empty list before setCustomData runs.
     */
    @DatabaseField(columnName = "records")
    private var recordsJson: String = "[]"

    override val url: String
        get() = urlValue

    /**
     * When the packet column is null, the zeroed default JSON is parsed instead, so packet always
     * has a value. The !! relies on EntityJson returning an object for that text.
     */
    override val packet: Ping.PingInfo.PingPacket
        get() = EntityJson.from(packetJson ?: NO_PACKETS_JSON, Ping.PingInfo.PingPacket::class.java)!!

    override val rtt: Ping.PingInfo.PingSummary?
        get() = EntityJson.from(rttJson, Ping.PingInfo.PingSummary::class.java)

    override val jitter: Ping.PingInfo.PingJitter?
        get() = EntityJson.from(jitterJson, Ping.PingInfo.PingJitter::class.java)

    override val records: List<Ping.PingRecord>
        get() = EntityJson.listFrom(recordsJson, Ping.PingRecord::class.java)

    override fun setCustomData(syncableInfo: NetworkPingInfoSyncable) {
        urlValue = syncableInfo.url
        packetJson = EntityJson.to(syncableInfo.packet, Ping.PingInfo.PingPacket::class.java)
        // Absent summaries are stored as null and read back as null, unlike packet.
        rttJson = syncableInfo.rtt?.let { EntityJson.to(it, Ping.PingInfo.PingSummary::class.java) }
        jitterJson = syncableInfo.jitter?.let { EntityJson.to(it, Ping.PingInfo.PingJitter::class.java) }
        recordsJson = EntityJson.toList(syncableInfo.records, Ping.PingRecord::class.java)
    }

    private companion object {
        /** A row without packet counts reads as a run that sent nothing. */
        const val NO_PACKETS_JSON = "{\"transmitted\":0,\"received\":0,\"loss\":0,\"time\":0}"
    }
}
