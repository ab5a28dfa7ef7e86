/*
 * Record of one phone call: its direction and call type, the radio state and availability flags
 * captured at its start and end, the average signal per technology, and the time spent per
 * generation.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** One phone call, with the radio state at its start and its end. */
interface PhoneCallSyncable : Syncable {
    val type: Type
    val callType: CallType
    val networkAtStart: NetworkType
    val connectionAtStart: ConnectionType
    val networkAtEnd: NetworkType
    val connectionAtEnd: ConnectionType
    val averageDbm: Double
    val cdmaAverageDbm: Double
    val gsmAverageDbm: Double
    val wcdmAverageDbm: Double
    val lteAverageDbm: Double
    val nrAverageDbm: Double
    /**
     * Wi-Fi and unknown time are fields, while the 2G to 5G times come from the methods below.
     */
    val wifiDurationInMillis: Long
    val unknownDurationInMillis: Long
    val hashedPhoneNumber: String
    val handOverCount: Int
    val endDate: WeplanDate
    /**
     * Cell data, the device snapshot and Wi-Fi data may be null, unlike the network and connection
     * types.
     */
    val callStartCellData: CellData2?
    val callEndCellData: CellData2?
    val voWifiAvailableStart: Boolean
    val voWifiAvailableEnd: Boolean
    val volteAvailableStart: Boolean
    val volteAvailableEnd: Boolean
    val isDualSim: Boolean
    val csfbTimeInMillis: Long
    val offhookTimeInMillis: Long
    val mobilityStart: MobilityStatus
    val mobilityEnd: MobilityStatus
    val deviceSnapshot: DeviceSnapshot?
    val wifiDataStart: WifiData?
    val wifiDataEnd: WifiData?
    fun hasCsFallback(): Boolean
    fun get2gDurationInMillis(): Long
    fun get3gDurationInMillis(): Long
    fun get4gDurationInMillis(): Long
    fun get5gDurationInMillis(): Long

    /** The direction of the call. */
    enum class Type(val value: Int) {
        /**
         * These codes are the stored integers; 0 is not assigned, and no lookup from code exists
         * here.
         */
        Unknown(-1), Incoming(1), Outgoing(2), Missed(3)
    }
}
