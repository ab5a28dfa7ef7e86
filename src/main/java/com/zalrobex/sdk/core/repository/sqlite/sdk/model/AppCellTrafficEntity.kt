/*
 * Maps one row of the app_cell_traffic table: the bytes one app received and sent over a given
 * cell and connection during a period, with the time it was recorded and details of the cell and
 * SIM. Enums are stored as their int values, and the cell identity and SIM connection status are
 * stored as JSON strings through EntityJson; getters rebuild all of them on read. A row is filled
 * either from a cell snapshot and app usage through the seven-argument invoke, or copied from
 * another entity through the one-argument invoke. After that, update adds further traffic to the
 * same row.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AppCellTraffic
import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.CellDataSyncable
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.NetworkType
import com.zalrobex.weplansdk.SimConnectionStatus
import com.zalrobex.weplansdk.WifiProviderInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import kotlin.Lazy
import kotlin.jvm.functions.Function7

@DatabaseTable(tableName = "app_cell_traffic")
class AppCellTrafficEntity: AppCellTraffic,
    (AppCellTrafficEntity) -> AppCellTrafficEntity,
    Function7<Int, CellDataSyncable, WeplanDate, AppUsageDetail, Long, Long, Int, AppCellTrafficEntity> {

    object Field {
        const val ID = "_id"
        const val CELL_ID = "cell_id"
        const val CELL_TYPE = "cell_type"
        const val CELL_IDENTITY = "cell_identity"
        const val DATA_SIM_CONNECTION_STATUS = "data_sim_connection_status"
        const val APP_PACKAGE = "app_package"
        const val APP_NAME = "app_name"
        const val APP_UID = "app_uid"
        const val BYTES_IN = "bytes_in"
        const val BYTES_OUT = "bytes_out"
        const val NETWORK_TYPE = "network_type"
        const val COVERAGE_TYPE = "coverage_type"
        const val CONNECTION_TYPE = "connection_type"
        const val DURATION = "duration"
        const val GRANULARITY = "granularity"
        const val TIMESTAMP = "timestamp"
        const val TIMEZONE = "timezone"
        const val SUBSCRIPTION_ID = "subscription_id"
        const val SDK_VERSION = "sdk_version"
        const val SDK_VERSION_NAME = "sdk_version_name"
        const val ID_IP_RANGE = "id_ip_range"
        const val PROVIDER_IP_RANGE = "provider_ip_range"
        const val PROVIDER_RANGE_START = "provider_range_start"
        const val PROVIDER_RANGE_END = "provider_range_end"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = Field.CELL_ID)
    var cellId: Long = 0
        private set

    @DatabaseField(columnName = Field.CELL_TYPE)
    private var cellTypeId: Int = 0

    /**
     * Holds the identity serialized with the class chosen by the cell type, so cellTypeId must
     * match it for cellIdentity to read it back.
     */
    @DatabaseField(columnName = Field.CELL_IDENTITY)
    private var cellIdentityJson: String? = null

    @DatabaseField(columnName = Field.DATA_SIM_CONNECTION_STATUS)
    private var dataSimConnectionStatus: String? = null

    @DatabaseField(columnName = Field.APP_PACKAGE)
    override var appPackage: String? = null
        private set

    @DatabaseField(columnName = Field.APP_NAME)
    override var appName: String? = null
        private set

    @DatabaseField(columnName = Field.APP_UID)
    override var appUid: Int = 0
        private set

    @DatabaseField(columnName = Field.BYTES_IN)
    override var bytesIn: Long = 0
        private set

    @DatabaseField(columnName = Field.BYTES_OUT)
    override var bytesOut: Long = 0
        private set

    @DatabaseField(columnName = Field.NETWORK_TYPE)
    private var networkTypeId: Int = 0

    /**
     * Stored apart from networkTypeId because NetworkType.from needs both values to rebuild the
     * network type.
     */
    @DatabaseField(columnName = Field.COVERAGE_TYPE)
    private var coverageType: Int = 0

    @DatabaseField(columnName = Field.CONNECTION_TYPE)
    private var connectionTypeId: Int = 0

    @DatabaseField(columnName = Field.DURATION)
    override var duration: Long = 0
        private set

    @DatabaseField(columnName = Field.GRANULARITY)
    override var granularity: Int = 0
        private set

    @DatabaseField(columnName = Field.TIMESTAMP)
    private var timestamp: Long = 0

    /**
     * May be null, in which case getDateTime builds the date from the timestamp alone.
     */
    @DatabaseField(columnName = Field.TIMEZONE)
    private var timeZone: String? = null

    @DatabaseField(columnName = Field.SUBSCRIPTION_ID)
    var subscriptionId: Int = 0
        private set

    /**
     * Neither invoke assigns sdkVersion or sdkVersionName, so new rows keep these defaults and
     * only values read from the table replace them.
     */
    @DatabaseField(columnName = Field.SDK_VERSION)
    var sdkVersion: Int = 355
        private set

    @DatabaseField(columnName = Field.SDK_VERSION_NAME)
    var sdkVersionName: String = "3.5.17"
        private set

    @DatabaseField(columnName = Field.ID_IP_RANGE)
    var idIpRange: Int = 0
        private set

    /**
     * Depending on the path that filled the row, this holds a provider IP range copied from
     * another entity, or the Wi-Fi provider name taken from the snapshot or from update.
     */
    @DatabaseField(columnName = Field.PROVIDER_IP_RANGE)
    private var providerIpRangeValue: String? = null

    @DatabaseField(columnName = Field.PROVIDER_RANGE_START)
    private var providerRangeStart: String? = null

    @DatabaseField(columnName = Field.PROVIDER_RANGE_END)
    private var providerRangeEnd: String? = null

    /**
     * Copies the stored values of another entity, turning its enums back into int ids and
     * serializing its cell identity and SIM status again. id, sdkVersion and sdkVersionName are
     * left unchanged. For example, a source with a null cellIdentity leaves cellIdentityJson null.
     */
    override fun invoke(appCellTraffic: AppCellTrafficEntity): AppCellTrafficEntity {
        subscriptionId = appCellTraffic.subscriptionId
        appUid = appCellTraffic.appUid
        appPackage = appCellTraffic.appPackage
        appName = appCellTraffic.appName
        cellId = appCellTraffic.cellId
        cellTypeId = appCellTraffic.cellType.value
        cellIdentityJson = appCellTraffic.cellIdentity?.toJsonString(appCellTraffic.cellType)
        idIpRange = appCellTraffic.idIpRange
        bytesIn = appCellTraffic.bytesIn
        bytesOut = appCellTraffic.bytesOut
        networkTypeId = appCellTraffic.networkType.value
        coverageType = appCellTraffic.networkType.coverage.value
        connectionTypeId = appCellTraffic.connectionType.value
        duration = appCellTraffic.duration
        granularity = appCellTraffic.granularity
        timestamp = appCellTraffic.getDateTime().millis
        timeZone = appCellTraffic.getDateTime().timezone
        dataSimConnectionStatus = EntityJson.to(appCellTraffic.getSimConnectionStatus(), SimConnectionStatus::class.java)

        // Provider IP range data is only copied for Wi-Fi connections
        if (connectionTypeId == ConnectionType.WIFI.value) {
            // For any other connection type these three fields keep whatever they held before,
            // which is null on a fresh entity.
            providerIpRangeValue = appCellTraffic.providerIpRange
            providerRangeStart = appCellTraffic.ipRangeStart
            providerRangeEnd = appCellTraffic.ipRangeEnd
        }

        return this
    }

    /**
     * Builds a row from one cell snapshot and one app's usage. Cell, network, connection, duration
     * and SIM status come from the snapshot; uid, package and name come from the usage; the byte
     * counts and granularity come from the caller.
     */
    override fun invoke(
        subscriptionId: Int,
        cellSnapshot: CellDataSyncable,
        datetime: WeplanDate,
        appUsage: AppUsageDetail,
        bytesIn: Long,
        bytesOut: Long,
        granularity: Int
    ): AppCellTrafficEntity {
        this.subscriptionId = subscriptionId
        appUid = appUsage.uid
        appPackage = appUsage.packageName
        appName = appUsage.appName
        cellId = cellSnapshot.cellData.cellId
        cellTypeId = cellSnapshot.cellData.type.value
        cellIdentityJson = cellSnapshot.cellData.identity.toJsonString(cellSnapshot.cellData.type)
        // Without Wi-Fi info the name is stored as an empty string rather than null, so
        // providerIpRange reads the same either way.
        providerIpRangeValue = cellSnapshot.wifiInfo?.wifiProviderName ?: ""
        this.bytesIn = bytesIn
        this.bytesOut = bytesOut
        networkTypeId = cellSnapshot.network.value
        coverageType = cellSnapshot.network.coverage.value
        connectionTypeId = cellSnapshot.connection.value
        duration = cellSnapshot.durationInMillis
        this.granularity = granularity
        timestamp = datetime.millis
        timeZone = datetime.timezone
        dataSimConnectionStatus = EntityJson.to(cellSnapshot.simConnectionStatus, SimConnectionStatus::class.java)

        return this
    }

    /**
     * Evaluated once, on the first read of cellType, from the cellTypeId held at that moment, and
     * then reused for the life of the instance.
     */
    private val cellTypeEnum: Lazy<CellType> = lazy { CellType.fromValue(cellTypeId) }

    /**
     * Accumulates rather than replaces: byte counts and duration are added to the stored totals,
     * so 100 stored bytesIn plus an update of 40 gives 140. The provider name changes only when
     * the Wi-Fi info reports provider info; a null wifiInfo leaves it as it is.
     */
    fun update(bytesIn: Long, bytesOut: Long, duration: Long, wifiInfo: WifiProviderInfo?) {
        this.bytesIn += bytesIn
        this.bytesOut += bytesOut
        this.duration += duration

        if (wifiInfo?.hasWifiProviderInfo() == true) {
            providerIpRangeValue = wifiInfo.wifiProviderName
        }
    }

    val cellType: CellType
        get() = cellTypeEnum.value

    /**
     * Rebuilds the identity from JSON, using the identity class chosen by the stored cell type.
     */
    @Suppress("UNCHECKED_CAST")
    val cellIdentity: CellIdentity?
        get() = EntityJson.from(cellIdentityJson, cellType.cellClasses.identityClazz as Class<CellIdentity>)

    val date: WeplanDate
        get() = getDateTime()

    val connectionType: ConnectionType
        get() = ConnectionType.from(connectionTypeId)

    val providerIpRange: String
        get() = providerIpRangeValue ?: ""

    val ipRangeStart: String
        get() = providerRangeStart ?: ""

    val ipRangeEnd: String
        get() = providerRangeEnd ?: ""

    override val networkType: NetworkType
        get() = NetworkType.from(networkTypeId, coverageType)

    /**
     * Uses the stored timezone when there is one, so the date keeps the zone it was recorded in;
     * otherwise only the millisecond timestamp is used.
     */
    fun getDateTime(): WeplanDate {
        return timeZone?.let { WeplanDate(timestamp, it) } ?: WeplanDate(timestamp)
    }

    /**
     * Falls back to SimConnectionStatus.Unknown whenever EntityJson.from returns null for the
     * stored JSON.
     */
    fun getSimConnectionStatus(): SimConnectionStatus {
        return EntityJson.from(dataSimConnectionStatus, SimConnectionStatus::class.java)
            ?: SimConnectionStatus.Unknown
    }

    /**
     * Both invoke forms use this helper, so identity JSON is always written with the same class
     * lookup that cellIdentity uses to read it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun CellIdentity.toJsonString(type: CellType): String =
        EntityJson.to(this, type.cellClasses.identityClazz as Class<CellIdentity>)
}
