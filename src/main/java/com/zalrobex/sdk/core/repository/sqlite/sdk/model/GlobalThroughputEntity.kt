/*
 * Maps a throughput sampling window onto a row of "global_throughput". It also implements
 * GlobalThroughputSyncable, so a loaded row serves as the syncable itself. setCustomData encodes
 * the values into columns, and every getter decodes them again on each call instead of caching.
 * Settings and session stats are JSON through EntityJson. Type, network and coverage are numeric
 * values. The histogram is bracketed, comma-separated text. Text that no longer parses falls back:
 * settings become ThroughputSettings.Default, session stats become null, and unknown type values
 * become Type.Unknown.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.GlobalThroughputSyncable
import com.zalrobex.weplansdk.NetworkType
import com.zalrobex.weplansdk.ThroughputSessionStats
import com.zalrobex.weplansdk.ThroughputSettings
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per throughput sampling window, with the radio and device state of the event. */
@DatabaseTable(tableName = "global_throughput")
class GlobalThroughputEntity : EventSyncableEntity<GlobalThroughputSyncable>(), GlobalThroughputSyncable {

    @DatabaseField(columnName = "settings")
    private var settingsJson: String? = null

    @DatabaseField(columnName = "bytes")
    private var bytesValue: Long = 0

    @DatabaseField(columnName = "duration")
    private var duration: Long = 0

    @DatabaseField(columnName = "type")
    private var typeValue: Int = GlobalThroughputSyncable.Type.Unknown.value

    @DatabaseField(columnName = "network")
    private var networkValue: Int = 0

    @DatabaseField(columnName = "coverage")
    private var coverage: Int = 0

    /**
     * The column name is the stored schema, spelling included, and must stay as it is for existing
     * rows to read back.
     */
    @DatabaseField(columnName = "sesion_stats")
    private var sessionStatsJson: String? = null

    @DatabaseField(columnName = "foreground_package_name")
    private var foregroundPackage: String = ""

    /**
     * Starts as "[]", which reads back as an empty list.
     */
    @DatabaseField(columnName = "bytes_histogram")
    private var histogram: String = "[]"

    override val settings: ThroughputSettings
        get() = EntityJson.from(settingsJson, ThroughputSettings::class.java) ?: ThroughputSettings.Default

    override val bytes: Long
        get() = bytesValue

    override val durationInMillis: Long
        get() = duration

    override val type: GlobalThroughputSyncable.Type
        get() = GlobalThroughputSyncable.Type.values().firstOrNull { it.value == typeValue } ?: GlobalThroughputSyncable.Type.Unknown

    /**
     * Rebuilt from both stored values, the network value and its coverage.
     */
    override val network: NetworkType
        get() = NetworkType.from(networkValue, coverage)

    override val sessionStats: ThroughputSessionStats?
        get() = EntityJson.from(sessionStatsJson, ThroughputSessionStats::class.java)

    override val foregroundPackageName: String
        get() = foregroundPackage

    /**
     * Example: "[10,20,30]" gives 10, 20, 30. "[]" trims to "", which splits into one empty piece,
     * and that piece is dropped by toLongOrNull, giving an empty list.
     */
    override val bytesHistogram: List<Long>
        get() = histogram.trim('[', ']').split(',').mapNotNull { it.trim().toLongOrNull() }

    override fun setCustomData(syncableInfo: GlobalThroughputSyncable) {
        settingsJson = EntityJson.to(syncableInfo.settings, ThroughputSettings::class.java)
        bytesValue = syncableInfo.bytes
        duration = syncableInfo.durationInMillis
        typeValue = syncableInfo.type.value
        networkValue = syncableInfo.network.value
        coverage = syncableInfo.network.coverage.value
        // No session stats leaves the column NULL, which the getter reads as null.
        sessionStatsJson = syncableInfo.sessionStats?.let { EntityJson.to(it, ThroughputSessionStats::class.java) }
        foregroundPackage = syncableInfo.foregroundPackageName
        // Written in the same bracketed form that bytesHistogram parses.
        histogram = syncableInfo.bytesHistogram.joinToString(",", "[", "]")
    }
}
