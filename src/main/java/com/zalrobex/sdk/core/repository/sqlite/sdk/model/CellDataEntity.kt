/*
 * Maps one cell-data record onto an OrmLite row in "cell_data", one row per cell and time slot.
 * setCustomData flattens the syncable. Enums are stored as their numeric value. A network type and
 * its coverage go into two columns. Wi-Fi fields stay NULL when the syncable has no Wi-Fi info. An
 * IntRange is split into start and end columns. The secondary cells are stored as one JSON text.
 * Column names are the table schema, so renaming a columnName changes which column is read and
 * written, while renaming a Kotlin field does not. Field defaults apply only until setCustomData
 * runs.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.CellDataSyncable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per cell (or Wi-Fi) and time slot: the time, traffic and radio state spent on it. */
@DatabaseTable(tableName = "cell_data")
class CellDataEntity : SyncableEntity<CellDataSyncable>() {

    @DatabaseField(columnName = "cell_id")
    private var cellId: Long = 0

    /**
     * Numeric value of the cell data's type.
     */
    @DatabaseField(columnName = "cell_type")
    private var cellType: Int = 0

    @DatabaseField(columnName = "network_type")
    private var networkType: Int = 0

    /**
     * Filled from the coverage of the network type. It is kept apart from network_type because
     * both are needed to describe the network.
     */
    @DatabaseField(columnName = "coverage_type")
    private var coverageType: Int = 0

    @DatabaseField(columnName = "connection_type")
    private var connectionType: Int = 0

    @DatabaseField(columnName = "granularity")
    private var granularity: Int = 0

    @DatabaseField(columnName = "duration")
    private var duration: Long = 0

    @DatabaseField(columnName = "bytes_in")
    private var bytesIn: Long = 0

    @DatabaseField(columnName = "bytes_out")
    private var bytesOut: Long = 0

    @DatabaseField(columnName = "first_timestamp")
    private var firstTimestamp: Long = 0

    @DatabaseField(columnName = "reconnection")
    private var reconnection: Int = 0

    @DatabaseField(columnName = "data_roaming")
    private var dataRoaming: Int = 0

    @DatabaseField(columnName = "app_foreground_duration")
    private var appForegroundDuration: Long = 0

    @DatabaseField(columnName = "app_launches")
    private var appLaunches: Int = 0

    @DatabaseField(columnName = "idle_state_light")
    private var idleStateLight: Long = 0

    @DatabaseField(columnName = "idle_state_deep")
    private var idleStateDeep: Long = 0

    /**
     * Despite the column name, this holds the Wi-Fi provider name.
     */
    @DatabaseField(columnName = "provider_ip_range")
    private var providerIpRange: String? = null

    /**
     * The only camelCase column name here. It is never NULL: with no Wi-Fi info it stores "".
     */
    @DatabaseField(columnName = "wifiProviderAsn")
    private var wifiProviderAsn: String = ""

    /**
     * The Wi-Fi rssi, frequency and rssi range are nullable and stay NULL on a cell connection
     * without Wi-Fi info.
     */
    @DatabaseField(columnName = "wifi_rssi")
    private var wifiRssi: Int? = null

    @DatabaseField(columnName = "wifi_frequency")
    private var wifiFrequency: Int? = null

    @DatabaseField(columnName = "wifi_rssi_range_start")
    private var wifiRssiRangeStart: Int? = null

    @DatabaseField(columnName = "wifi_rssi_range_end")
    private var wifiRssiRangeEnd: Int? = null

    @DatabaseField(columnName = "cell_dbm_range_start")
    private var cellDbmRangeStart: Int = 0

    @DatabaseField(columnName = "cell_dbm_range_end")
    private var cellDbmRangeEnd: Int = 0

    @DatabaseField(columnName = "call_status")
    private var callStatus: Int = 0

    @DatabaseField(columnName = "call_type")
    private var callType: Int = 0

    @DatabaseField(columnName = "nr_state")
    private var nrState: Int = 0

    @DatabaseField(columnName = "carrier_aggregation")
    private var carrierAggregation: Boolean = false

    /**
     * Starts at -1, not 0, until setCustomData copies the real channel.
     */
    @DatabaseField(columnName = "channel")
    private var channel: Int = -1

    @DatabaseField(columnName = "duplex_mode")
    private var duplexMode: Int = 0

    @DatabaseField(columnName = "secondary_cell_data_list")
    private var secondaryCells: String? = null

    /**
     * Starts as true until setCustomData copies the syncable's value.
     */
    @DatabaseField(columnName = "data_subscription")
    private var dataSubscription: Boolean = true

    override fun setCustomData(syncableInfo: CellDataSyncable) {
        cellId = syncableInfo.cellData.cellId
        cellType = syncableInfo.cellData.type.value
        networkType = syncableInfo.network.value
        coverageType = syncableInfo.network.coverage.value
        connectionType = syncableInfo.connection.value
        // The slot length in minutes, unlike duration, which is in milliseconds.
        granularity = syncableInfo.granularityInMinutes
        duration = syncableInfo.durationInMillis
        bytesIn = syncableInfo.bytesIn
        bytesOut = syncableInfo.bytesOut
        // The row's first timestamp is the creation date of the syncable, in epoch milliseconds.
        firstTimestamp = syncableInfo.creationDate.millis
        reconnection = syncableInfo.cellReconnectionCounter
        dataRoaming = syncableInfo.dataRoamingStatus.value
        appForegroundDuration = syncableInfo.appHostForegroundDurationInMillis
        appLaunches = syncableInfo.appHostLaunches
        idleStateLight = syncableInfo.idleStateLightDurationMillis
        idleStateDeep = syncableInfo.idleStateDeepDurationMillis
        // The wifiInfo fields use safe calls, so a null wifiInfo leaves the provider name, rssi
        // and frequency NULL and the ASN "".
        providerIpRange = syncableInfo.wifiInfo?.wifiProviderName
        wifiProviderAsn = syncableInfo.wifiInfo?.wifiProviderAsn ?: ""
        wifiRssi = syncableInfo.wifiInfo?.rssi
        wifiFrequency = syncableInfo.wifiInfo?.frequency
        // An IntRange is stored by its ends. Example: -70..-60 gives start -70 and end -60. A null
        // range leaves both NULL.
        wifiRssiRangeStart = syncableInfo.wifiRssiRange?.first
        wifiRssiRangeEnd = syncableInfo.wifiRssiRange?.last
        // The cell dBm range is not nullable here, so both ends are always written.
        cellDbmRangeStart = syncableInfo.cellDbmRange.first
        cellDbmRangeEnd = syncableInfo.cellDbmRange.last
        callStatus = syncableInfo.callStatus.value
        callType = syncableInfo.callType.value
        nrState = syncableInfo.nrState.value
        carrierAggregation = syncableInfo.isCarrierAggregationEnabled
        channel = syncableInfo.channel
        duplexMode = syncableInfo.duplexMode.value
        // The secondary cell list is kept as one JSON text, written by Cell.toJson.
        secondaryCells = com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell.toJson(syncableInfo.secondaryCells)
        dataSubscription = syncableInfo.isDataSubscription
    }
}
