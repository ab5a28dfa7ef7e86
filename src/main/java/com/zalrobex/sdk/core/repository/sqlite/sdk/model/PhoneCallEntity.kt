/*
 * Persists one phone call as a flat database row and reads it back through the same
 * PhoneCallSyncable interface. setCustomData copies every value from a syncable into private
 * columns: enums go in as their int or string values, each network type is split into a type and
 * coverage pair, and the end date becomes epoch milliseconds. Nested objects (cell data, device
 * snapshot, Wi-Fi data) become JSON text through EntityJson. Each overridden getter rebuilds its
 * domain value from the column on every read. The entity therefore means nothing until
 * setCustomData fills it or the ORM loads it.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CallType
import com.zalrobex.weplansdk.CellData2
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.NetworkType
import com.zalrobex.weplansdk.PhoneCallSyncable
import com.zalrobex.weplansdk.WifiData
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per phone call, with the radio state at its start and its end. */
@DatabaseTable(tableName = "phone_call")
class PhoneCallEntity : SyncableEntity<PhoneCallSyncable>(), PhoneCallSyncable {

    /**
     * Holds the enum's int value, written by setCustomData and mapped back by the type getter.
     */
    @DatabaseField(columnName = "type")
    private var typeValue: Int = PhoneCallSyncable.Type.Unknown.value

    @DatabaseField(columnName = "call_type")
    private var callTypeValue: Int = CallType.Call.value

    /**
     * Network type and coverage at call start are kept as two ints and joined again by
     * NetworkType.from. Both are 0 on a row that was never filled.
     */
    @DatabaseField(columnName = "network_start")
    private var networkStart: Int = 0

    @DatabaseField(columnName = "coverage_start")
    private var coverageStart: Int = 0

    /**
     * Connection type at call start as its int value, turned back by ConnectionType.fromValue.
     */
    @DatabaseField(columnName = "connection_start")
    private var connectionStart: Int = 0

    @DatabaseField(columnName = "network_end")
    private var networkEnd: Int = 0

    @DatabaseField(columnName = "coverage_end")
    private var coverageEnd: Int = 0

    @DatabaseField(columnName = "connection_end")
    private var connectionEnd: Int = 0

    /**
     * Average signal strengths in dBm, overall and per technology, copied as given. A row that was
     * never filled holds 0.0.
     */
    @DatabaseField(columnName = "average_dbm")
    private var averageDbmValue: Double = 0.0

    @DatabaseField(columnName = "average_dbm_cdma")
    private var cdmaDbm: Double = 0.0

    @DatabaseField(columnName = "average_dbm_gsm")
    private var gsmDbm: Double = 0.0

    @DatabaseField(columnName = "average_dbm_wcdma")
    private var wcdmaDbm: Double = 0.0

    @DatabaseField(columnName = "average_dbm_lte")
    private var lteDbm: Double = 0.0

    @DatabaseField(columnName = "average_dbm_nr")
    private var nrDbm: Double = 0.0

    /**
     * Time spent on each radio technology during the call, in milliseconds, copied from the
     * syncable's getters without change.
     */
    @DatabaseField(columnName = "duration_2g")
    private var duration2g: Long = 0

    @DatabaseField(columnName = "duration_3g")
    private var duration3g: Long = 0

    @DatabaseField(columnName = "duration_4g")
    private var duration4g: Long = 0

    @DatabaseField(columnName = "duration_5g")
    private var duration5g: Long = 0

    @DatabaseField(columnName = "duration_wifi")
    private var durationWifi: Long = 0

    @DatabaseField(columnName = "duration_unknown")
    private var durationUnknown: Long = 0

    /**
     * Filled from hashedPhoneNumber, so it holds whatever value the syncable produced under that
     * name.
     */
    @DatabaseField(columnName = "phone_number")
    private var phoneNumber: String = ""

    @DatabaseField(columnName = "handover_count")
    private var handOvers: Int = 0

    /**
     * Call end as epoch milliseconds only. endDate rebuilds a WeplanDate in the device's current
     * default time zone, so the zone of the original date is not kept.
     */
    @DatabaseField(columnName = "end_timestamp")
    private var endTimestamp: Long = 0

    /**
     * Cell data at call start and end as JSON text. The column stays null when the syncable had no
     * cell data.
     */
    @DatabaseField(columnName = "cell_start")
    private var cellStart: String? = null

    @DatabaseField(columnName = "cell_end")
    private var cellEnd: String? = null

    /**
     * Whether VoWiFi and VoLTE were available at the start and end of the call, as four
     * independent flags.
     */
    @DatabaseField(columnName = "vowifi_start")
    private var voWifiStart: Boolean = false

    @DatabaseField(columnName = "vowifi_end")
    private var voWifiEnd: Boolean = false

    @DatabaseField(columnName = "volte_start")
    private var volteStart: Boolean = false

    @DatabaseField(columnName = "volte_end")
    private var volteEnd: Boolean = false

    @DatabaseField(columnName = "dual_sim")
    private var dualSim: Boolean = false

    @DatabaseField(columnName = "cs_fallback")
    private var csFallback: Boolean = false

    /**
     * CSFB and off-hook times in milliseconds, copied as given.
     */
    @DatabaseField(columnName = "csfb_time")
    private var csfbTime: Long = 0

    @DatabaseField(columnName = "offhook_time")
    private var offhookTime: Long = 0

    /**
     * Mobility status strings for start and end. They stay null until setCustomData runs and are
     * passed to MobilityStatus.fromString as stored.
     */
    @DatabaseField(columnName = "mobility_start")
    private var mobilityStartValue: String? = null

    @DatabaseField(columnName = "mobility_end")
    private var mobilityEndValue: String? = null

    /**
     * Device snapshot and Wi-Fi data as JSON text, or null when the syncable had none.
     */
    @DatabaseField(columnName = "device")
    private var device: String? = null

    @DatabaseField(columnName = "wifi_start")
    private var wifiStart: String? = null

    @DatabaseField(columnName = "wifi_end")
    private var wifiEnd: String? = null

    /**
     * Searches the enum constants on each read. A stored value that matches no constant reads as
     * Unknown instead of failing.
     */
    override val type: PhoneCallSyncable.Type
        get() = PhoneCallSyncable.Type.values().firstOrNull { it.value == typeValue } ?: PhoneCallSyncable.Type.Unknown

    /**
     * Same lookup as type; an unmatched stored value reads as CallType.Call.
     */
    override val callType: CallType
        get() = CallType.values().firstOrNull { it.value == callTypeValue } ?: CallType.Call

    /**
     * Joins the stored type and coverage ints. Both must be written together, as setCustomData
     * does, for the pair to round-trip.
     */
    override val networkAtStart: NetworkType
        get() = NetworkType.from(networkStart, coverageStart)

    override val connectionAtStart: ConnectionType
        get() = ConnectionType.fromValue(connectionStart)

    override val networkAtEnd: NetworkType
        get() = NetworkType.from(networkEnd, coverageEnd)

    override val connectionAtEnd: ConnectionType
        get() = ConnectionType.fromValue(connectionEnd)

    override val averageDbm: Double
        get() = averageDbmValue

    override val cdmaAverageDbm: Double
        get() = cdmaDbm

    override val gsmAverageDbm: Double
        get() = gsmDbm

    override val wcdmAverageDbm: Double
        get() = wcdmaDbm

    override val lteAverageDbm: Double
        get() = lteDbm

    override val nrAverageDbm: Double
        get() = nrDbm

    override fun get2gDurationInMillis(): Long = duration2g

    override fun get3gDurationInMillis(): Long = duration3g

    override fun get4gDurationInMillis(): Long = duration4g

    override fun get5gDurationInMillis(): Long = duration5g

    override val wifiDurationInMillis: Long
        get() = durationWifi

    override val unknownDurationInMillis: Long
        get() = durationUnknown

    override val hashedPhoneNumber: String
        get() = phoneNumber

    override val handOverCount: Int
        get() = handOvers

    /**
     * Always built with the default time zone of the reading device, not the zone in which the
     * call ended.
     */
    override val endDate: WeplanDate
        get() = WeplanDate(endTimestamp)

    /**
     * Parsed from the stored JSON on every access, so each read builds a new object.
     */
    override val callStartCellData: CellData2?
        get() = EntityJson.from(cellStart, CellData2::class.java)

    override val callEndCellData: CellData2?
        get() = EntityJson.from(cellEnd, CellData2::class.java)

    override val voWifiAvailableStart: Boolean
        get() = voWifiStart

    override val voWifiAvailableEnd: Boolean
        get() = voWifiEnd

    override val volteAvailableStart: Boolean
        get() = volteStart

    override val volteAvailableEnd: Boolean
        get() = volteEnd

    override val isDualSim: Boolean
        get() = dualSim

    override fun hasCsFallback(): Boolean = csFallback

    override val csfbTimeInMillis: Long
        get() = csfbTime

    override val offhookTimeInMillis: Long
        get() = offhookTime

    override val mobilityStart: MobilityStatus
        get() = MobilityStatus.fromString(mobilityStartValue)

    override val mobilityEnd: MobilityStatus
        get() = MobilityStatus.fromString(mobilityEndValue)

    /**
     * Parsed from JSON on each access, like the cell data getters.
     */
    override val deviceSnapshot: DeviceSnapshot?
        get() = EntityJson.from(device, DeviceSnapshot::class.java)

    override val wifiDataStart: WifiData?
        get() = EntityJson.from(wifiStart, WifiData::class.java)

    override val wifiDataEnd: WifiData?
        get() = EntityJson.from(wifiEnd, WifiData::class.java)

    override fun setCustomData(syncableInfo: PhoneCallSyncable) {
        typeValue = syncableInfo.type.value
        callTypeValue = syncableInfo.callType.value
        networkStart = syncableInfo.networkAtStart.value
        // Coverage comes from the network type itself, so that the getter can rebuild the same
        // type and coverage pair.
        coverageStart = syncableInfo.networkAtStart.coverage.value
        connectionStart = syncableInfo.connectionAtStart.value
        networkEnd = syncableInfo.networkAtEnd.value
        coverageEnd = syncableInfo.networkAtEnd.coverage.value
        connectionEnd = syncableInfo.connectionAtEnd.value
        averageDbmValue = syncableInfo.averageDbm
        cdmaDbm = syncableInfo.cdmaAverageDbm
        gsmDbm = syncableInfo.gsmAverageDbm
        wcdmaDbm = syncableInfo.wcdmAverageDbm
        lteDbm = syncableInfo.lteAverageDbm
        nrDbm = syncableInfo.nrAverageDbm
        duration2g = syncableInfo.get2gDurationInMillis()
        duration3g = syncableInfo.get3gDurationInMillis()
        duration4g = syncableInfo.get4gDurationInMillis()
        duration5g = syncableInfo.get5gDurationInMillis()
        durationWifi = syncableInfo.wifiDurationInMillis
        durationUnknown = syncableInfo.unknownDurationInMillis
        phoneNumber = syncableInfo.hashedPhoneNumber
        handOvers = syncableInfo.handOverCount
        // Only the instant survives; the timezone of endDate is dropped here.
        endTimestamp = syncableInfo.endDate.millis
        // Absent nested values stay null columns instead of being serialized.
        cellStart = syncableInfo.callStartCellData?.let { EntityJson.to(it, CellData2::class.java) }
        cellEnd = syncableInfo.callEndCellData?.let { EntityJson.to(it, CellData2::class.java) }
        voWifiStart = syncableInfo.voWifiAvailableStart
        voWifiEnd = syncableInfo.voWifiAvailableEnd
        volteStart = syncableInfo.volteAvailableStart
        volteEnd = syncableInfo.volteAvailableEnd
        dualSim = syncableInfo.isDualSim
        csFallback = syncableInfo.hasCsFallback()
        csfbTime = syncableInfo.csfbTimeInMillis
        offhookTime = syncableInfo.offhookTimeInMillis
        // Status values are stored as their strings and parsed back by MobilityStatus.fromString.
        mobilityStartValue = syncableInfo.mobilityStart.value
        mobilityEndValue = syncableInfo.mobilityEnd.value
        device = syncableInfo.deviceSnapshot?.let { EntityJson.to(it, DeviceSnapshot::class.java) }
        wifiStart = syncableInfo.wifiDataStart?.let { EntityJson.to(it, WifiData::class.java) }
        wifiEnd = syncableInfo.wifiDataEnd?.let { EntityJson.to(it, WifiData::class.java) }
    }
}
