/*
 * Persists the shared context of an event KPI (location, cells, connection, wifi, device, service
 * state, process info, screen, mobility, call status and sampling trigger) as columns of a
 * database row, on top of the common columns of SyncableEntity. setCommonInfo flattens a live
 * snapshot into JSON strings and enum codes. The getters rebuild typed values from those columns
 * on every read, with no caching, so each access parses again. Concrete subclasses add their own
 * columns through setCustomData and supply the table name.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CellEnvironment
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.DataConnectivityInfo
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.EventualDatableKpi
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.ProcessStatusInfo
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.ServiceStateSnapshot
import com.zalrobex.weplansdk.SamplingTrigger
import com.zalrobex.weplansdk.WifiData
import com.j256.ormlite.field.DatabaseField

/**
 * T is the snapshot type copied in by setCommonInfo. The entity also implements the same
 * EventualDatableKpi interface, so a stored row can be passed wherever a live snapshot is
 * expected.
 */
abstract class EventSyncableEntity<T : EventualDatableKpi>: SyncableEntity<T>(), EventualDatableKpi {

    /**
     * These are the column names ORMLite maps. Renaming one changes which database column the
     * property is bound to.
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

    /**
     * Unlike the other columns this one is internal rather than private, so code in the same
     * module can read or set the fallback cell JSON directly.
     */
    @DatabaseField(columnName = Field.CELL_FALLBACK)
    internal var cellFallback: String? = null

    @DatabaseField(columnName = Field.SECONDARY_CELLS)
    private var secondaryCells: String? = null

    /**
     * Enum-like columns hold the enum's code and default to the Unknown code, so a row where
     * setCommonInfo never ran still maps to the Unknown member.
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
    private var mobilityStatus: String = MobilityStatus.UNKNOWN.value

    @DatabaseField(columnName = Field.CALL_STATUS)
    private var callStatusValue: Int = CallStatus.Unknown.value

    @DatabaseField(columnName = Field.TRIGGER)
    private var triggerValue: String = SamplingTrigger.Unknown.toValue()

    /**
     * Defaults to true when setCommonInfo has not copied the flag.
     */
    @DatabaseField(columnName = Field.DATA_SUBSCRIPTION)
    private var dataSubscription: Boolean = true

    override val location: LocationReadable?
        get() = LocationReadable.fromJson(locationJson)

    override val callStatus: CallStatus
        get() = CallStatus.fromValue(callStatusValue)

    /**
     * The cast is unchecked: whatever Cell.fromJson returns is treated as a cell with the generic
     * identity and metadata types, without a runtime check.
     */
    @Suppress("UNCHECKED_CAST")
    val cellSdk: Cell<CellIdentity, CellMetadata>?
        get() = Cell.fromJson(cell) as Cell<CellIdentity, CellMetadata>?

    override val cellEnvironment: CellEnvironment?
        get() {
            // The primary cell is parsed once here, and the whole environment is null when it is
            // absent, even if fallback or secondary cells were stored. The fallback and secondary
            // getters below parse their columns again on each access.
            val primaryCell: Cell<CellIdentity, CellMetadata> = cellSdk ?: return null
            return object : CellEnvironment {
                override val primaryCell: Cell<CellIdentity, CellMetadata> = primaryCell
                override val primaryFallbackCell: Cell<CellIdentity, CellMetadata>?
                    get() = Cell.fromJson(cellFallback) as Cell<CellIdentity, CellMetadata>?
                override val secondaryCellList: List<Cell<CellIdentity, CellMetadata>>
                    get() = getSecondaryCells()
                /**
                 * Neighbour cells have no column, so after a round trip through the database this
                 * list is always empty.
                 */
                override val secondaryNeighbourList: List<Cell<CellIdentity, CellMetadata>>
                    get() = emptyList()
            }
        }

    @Suppress("UNCHECKED_CAST")
    internal fun getSecondaryCells(): List<Cell<CellIdentity, CellMetadata>> = Cell.fromJsonList(secondaryCells) as List<Cell<CellIdentity, CellMetadata>>

    override val connection: ConnectionType
        get() = ConnectionType.fromValue(connectionValue)

    override val wifiData: WifiData?
        get() = EntityJson.from(wifi, WifiData::class.java)

    /**
     * A null column means the value was not known when written, and reads back as null.
     */
    override val dataConnectivity: DataConnectivityInfo?
        get() = EntityJson.from(dataConnectivityJson, DataConnectivityInfo::class.java)

    override val deviceSnapshot: DeviceSnapshot?
        get() = EntityJson.from(device, DeviceSnapshot::class.java)

    override val serviceState: ServiceStateSnapshot?
        get() = EntityJson.from(serviceStateJson, ServiceStateSnapshot::class.java)

    override val processStatusInfo: ProcessStatusInfo?
        get() = EntityJson.from(processStatusInfoJson, ProcessStatusInfo::class.java)

    override val screenState: ScreenState
        get() = ScreenState.fromValue(screenStateValue)

    override val mobility: MobilityStatus
        get() = MobilityStatus.fromString(mobilityStatus)

    /**
     * Matches the stored string against each trigger's toValue(). A string that no current trigger
     * produces reads as Unknown instead of failing.
     */
    override val trigger: SamplingTrigger
        get() = SamplingTrigger.values().firstOrNull { it.toValue() == triggerValue } ?: SamplingTrigger.Unknown

    override open val isDataSubscription: Boolean
        get() = dataSubscription

    /**
     * Calls the base first to store subscription, date and SIM status, then copies the event
     * context. Nullable parts of the snapshot become null columns. secondaryCells is null only
     * when the whole cell environment is null; an empty secondary list is still passed to
     * Cell.toJson.
     */
    override fun setCommonInfo(subscriptionId: Int, syncableInfo: T) {
        super.setCommonInfo(subscriptionId, syncableInfo)

        locationJson = syncableInfo.location?.toJsonString()
        cell = syncableInfo.cellEnvironment?.primaryCell?.toJsonString()
        cellFallback = syncableInfo.cellEnvironment?.primaryFallbackCell?.toJsonString()
        secondaryCells = syncableInfo.cellEnvironment?.secondaryCellList?.let { Cell.toJson(it) }
        connectionValue = syncableInfo.connection.value
        // Unknown snapshots are stored as null rather than JSON and read back as null.
        wifi = syncableInfo.wifiData?.let { EntityJson.to(it, WifiData::class.java) }
        dataConnectivityJson = syncableInfo.dataConnectivity?.let { EntityJson.to(it, DataConnectivityInfo::class.java) }
        device = syncableInfo.deviceSnapshot?.let { EntityJson.to(it, DeviceSnapshot::class.java) }
        serviceStateJson = syncableInfo.serviceState?.let { EntityJson.to(it, ServiceStateSnapshot::class.java) }
        processStatusInfoJson = syncableInfo.processStatusInfo?.let { EntityJson.to(it, ProcessStatusInfo::class.java) }
        screenStateValue = syncableInfo.screenState.value
        mobilityStatus = syncableInfo.mobility.value
        callStatusValue = syncableInfo.callStatus.value
        triggerValue = syncableInfo.trigger.toValue()
        dataSubscription = syncableInfo.isDataSubscription
    }

}
