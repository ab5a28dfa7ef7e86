/*
 * Maps one battery-status record onto an OrmLite row in "battery_status". Levels are kept as plain
 * ints. The time spent in each charging state is kept as a nullable long, so a missing time is
 * stored as NULL, not zero. The cell seen in each state is kept as JSON text written by EntityJson
 * with the adapter for CellData2. setCustomData copies everything from the syncable and must run
 * before the row is saved for these columns to hold data.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.BatteryStatusSyncable
import com.zalrobex.weplansdk.CellData2
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per time slot of battery levels, with the time and the cell seen in each charging state. */
@DatabaseTable(tableName = "battery_status")
class BatteryStatusEntity : SyncableEntity<BatteryStatusSyncable>() {

    @DatabaseField(columnName = "min_level")
    private var minLevel: Int = 0

    @DatabaseField(columnName = "max_level")
    private var maxLevel: Int = 0

    @DatabaseField(columnName = "start_level")
    private var startLevel: Int = 0

    @DatabaseField(columnName = "end_level")
    private var endLevel: Int = 0

    /**
     * Nullable, so a state with no recorded time keeps NULL, which is not the same as zero
     * milliseconds.
     */
    @DatabaseField(columnName = "charging_time")
    private var chargingTime: Long? = null

    @DatabaseField(columnName = "full_time")
    private var fullTime: Long? = null

    @DatabaseField(columnName = "discharging_time")
    private var dischargingTime: Long? = null

    @DatabaseField(columnName = "not_charging_time")
    private var notChargingTime: Long? = null

    @DatabaseField(columnName = "granularity")
    private var granularity: Int = 0

    /**
     * JSON text of a CellData2, or NULL when no cell was seen in that state.
     */
    @DatabaseField(columnName = "cell_charging")
    private var cellCharging: String? = null

    @DatabaseField(columnName = "cell_full")
    private var cellFull: String? = null

    @DatabaseField(columnName = "cell_discharging")
    private var cellDischarging: String? = null

    @DatabaseField(columnName = "cell_not_charging")
    private var cellNotCharging: String? = null

    /**
     * A null cell stays a null column instead of the text "null".
     */
    private fun CellData2?.json(): String? = this?.let { EntityJson.to(it, CellData2::class.java) }

    override fun setCustomData(syncableInfo: BatteryStatusSyncable) {
        // Min and max are the extremes of the slot, while start and end are the levels at its
        // edges.
        minLevel = syncableInfo.minBatteryPercentageLevel
        maxLevel = syncableInfo.maxBatteryPercentageLevel
        startLevel = syncableInfo.batteryStartPercentageLevel
        endLevel = syncableInfo.batteryEndPercentageLevel
        chargingTime = syncableInfo.chargingTimeInMillis
        fullTime = syncableInfo.fullTimeInMillis
        dischargingTime = syncableInfo.dischargingTimeInMillis
        notChargingTime = syncableInfo.notChargingTimeInMillis
        granularity = syncableInfo.granularity
        cellCharging = syncableInfo.cellCharging.json()
        cellFull = syncableInfo.cellFull.json()
        cellDischarging = syncableInfo.cellDischarging.json()
        cellNotCharging = syncableInfo.cellNotCharging.json()
    }
}
