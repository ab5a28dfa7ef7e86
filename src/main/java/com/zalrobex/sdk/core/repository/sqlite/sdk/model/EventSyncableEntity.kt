package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CellEnvironment
import com.zalrobex.weplansdk.CellIdentity2
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.DataConnectivity
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.EventSyncableInfo
import com.zalrobex.weplansdk.Mobility
import com.zalrobex.weplansdk.ProcessStatusInfo
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.ServiceState
import com.zalrobex.weplansdk.Trigger
import com.zalrobex.weplansdk.WifiData
import com.j256.ormlite.field.DatabaseField

/**
 * Base for persisted events that carry radio, device and context state alongside the common
 * syncable fields. Nested values are stored as JSON text and enums as their int or string value,
 * decoded again on each property read.
 */
abstract class EventSyncableEntity<T : EventSyncableInfo>: SyncableEntity<T>(), EventSyncableInfo {

    /**
     * Column names used by the ORMLite mapping; renaming one changes the table schema, so existing
     * rows would no longer map.
     */
    object Field {
        const val LOCATION = "location"
        const val CELL = "cell"
        const val CELL_FALLBACK = "cell_fallback"
        const val SECONDARY_CELLS = "secondary_cell_list"
        const val CONNECTION = "connection"
        const val WIFI = "wifi"
        const val DATA_CONNECTIVITY = "data_connectivity"
        const val DEVICE = "device"
        const val SERVICE_STATE = "service_state"
        const val PROCESS_INFO = "process_info"
        const val SCREEN = "screen"
        const val MOBILITY = "mobility"
        const val CALL_STATUS = "call_status"
        const val TRIGGER = "trigger"
        const val DATA_SUBSCRIPTION = "data_subscription"
    }

    @DatabaseField(columnName = Field.LOCATION)
    private var locationJson: String? = null

    @DatabaseField(columnName = Field.CELL)
    private var cell: String? = null

    @DatabaseField(columnName = Field.CELL_FALLBACK)
    internal var cellFallback: String? = null

    @DatabaseField(columnName = Field.SECONDARY_CELLS)
    private var secondaryCells: String? = null

    /**
     * Enum-backed columns default to the UNKNOWN value so a row that never had setCommonInfo
     * applied still decodes to a valid enum.
     */
    @DatabaseField(columnName = Field.CONNECTION)
    private var connectionValue: Int = ConnectionType.UNKNOWN.value

    @DatabaseField(columnName = Field.WIFI)
    private var wifi: String? = null

    @DatabaseField(columnName = Field.DATA_CONNECTIVITY)
    private var dataConnectivityJson: String? = null

    @DatabaseField(columnName = Field.DEVICE)
    private var device: String? = null

    @DatabaseField(columnName = Field.SERVICE_STATE)
    private var serviceStateJson: String? = null

    @DatabaseField(columnName = Field.PROCESS_INFO)
    private var processStatusInfoJson: String? = null

    @DatabaseField(columnName = Field.SCREEN)
    private var screenStateValue: Int = ScreenState.UNKNOWN.value

    @DatabaseField(columnName = Field.MOBILITY)
    private var mobilityStatus: Int = Mobility.UNKNOWN.value

    @DatabaseField(columnName = Field.CALL_STATUS)
    private var callStatusValue: Int = CallStatus.Unknown.value

    @DatabaseField(columnName = Field.TRIGGER)
    private var triggerValue: String = Trigger.Unknown.value

    /**
     * Defaults to true, so rows written before this column was filled read as data-subscription
     * events.
     */
    @DatabaseField(columnName = Field.DATA_SUBSCRIPTION)
    private var dataSubscription: Boolean = true

    override val location: LocationReadable?
        get() = LocationReadable.fromJsonString(locationJson)

    override val callStatus: CallStatus
        get() = CallStatus.fromValue(callStatusValue)

    override val cellSdk: Cell<CellIdentity2, CellMetadata>?
        get() = Cell.fromJsonString(cell)

    /**
     * Without a primary cell there is no environment at all, even if fallback or secondary cells
     * were stored.
     */
    override val cellEnvironment: CellEnvironment?
        get() {
            val primaryCell: Cell<CellIdentity2, CellMetadata> = cellSdk ?: return null
            // Each property read builds a new wrapper; fallback and secondary cells are parsed
            // lazily on every access, while the primary cell is parsed once here.
            return object : CellEnvironment {
                override val primaryCell: Cell<CellIdentity2, CellMetadata> = primaryCell
                override val primaryFallbackCell: Cell<CellIdentity2, CellMetadata>?
                    get() = Cell.fromJsonString(cellFallback)
                override val secondaryCellList: List<Cell<CellIdentity2, CellMetadata>>
                    get() = getSecondaryCells()
                /**
                 * Neighbour cells are never persisted, so this always reads back empty.
                 */
                override val secondaryNeighbourList: List<Cell<CellIdentity2, CellMetadata>>
                    get() = emptyList()
            }
        }

    internal fun getSecondaryCells(): List<Cell<CellIdentity2, CellMetadata>> = Cell.listFromJsonString(secondaryCells)

    override val connection: ConnectionType
        get() = ConnectionType.fromValue(connectionValue)

    override val wifiData: WifiData?
        get() = WifiData.fromJsonString(wifi)

    /**
     * A null column means the value was empty when written, so the Default instance stands in for
     * it.
     */
    override val dataConnectivity: DataConnectivity
        get() = dataConnectivityJson?.let { DataConnectivity.fromJsonString(it) } ?: DataConnectivity.Default

    override val deviceSnapshot: DeviceSnapshot
        get() = device?.let { DeviceSnapshot.fromJsonString(it) } ?: DeviceSnapshot.Default

    override val serviceState: ServiceState
        get() = serviceStateJson?.let { ServiceState.fromJsonString(it) } ?: ServiceState.Default

    override val processStatusInfo: ProcessStatusInfo
        get() = processStatusInfoJson?.let { ProcessStatusInfo.fromJsonString(it) } ?: ProcessStatusInfo.Default

    override val screenState: ScreenState
        get() = ScreenState.fromValue(screenStateValue)

    override val mobility: Mobility
        get() = Mobility.fromValue(mobilityStatus)

    override val trigger: Trigger
        get() = Trigger.fromValue(triggerValue)

    override open val isDataSubscription: Boolean
        get() = dataSubscription

    /**
     * The parent call must stay first so the subscription, date and SIM status are set before the
     * event-specific columns.
     */
    override fun setCommonInfo(subscriptionId: Int, syncableInfo: T) {
        super.setCommonInfo(subscriptionId, syncableInfo)

        locationJson = syncableInfo.location?.toJsonString()
        // A null cell environment leaves all three cell columns null, which makes cellEnvironment
        // read back as null.
        cell = syncableInfo.cellEnvironment?.primaryCell?.toJsonString()
        cellFallback = syncableInfo.cellEnvironment?.primaryFallbackCell?.toJsonString()
        secondaryCells = syncableInfo.cellEnvironment?.secondaryCellList?.let { Cell.listToJsonString(it) }
        connectionValue = syncableInfo.connection.value
        // Empty snapshots are stored as null rather than JSON; on read, null maps back to the
        // type's Default, or to null for wifi.
        wifi = syncableInfo.wifiData?.takeUnless { it.isEmpty() }?.toJsonString()
        dataConnectivityJson = syncableInfo.dataConnectivity.takeUnless { it.isEmpty() }?.toJsonString()
        device = syncableInfo.deviceSnapshot.takeUnless { it.isEmpty() }?.toJsonString()
        serviceStateJson = syncableInfo.serviceState.takeUnless { it.isEmpty() }?.toJsonString()
        processStatusInfoJson = syncableInfo.processStatusInfo.takeUnless { it.isEmpty() }?.toJsonString()
        screenStateValue = syncableInfo.screenState.value
        mobilityStatus = syncableInfo.mobility.value
        callStatusValue = syncableInfo.callStatus.value
        triggerValue = syncableInfo.trigger.value
        dataSubscription = syncableInfo.isDataSubscription
    }

}
