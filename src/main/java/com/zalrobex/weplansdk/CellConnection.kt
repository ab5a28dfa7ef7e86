/*
 * Gives the connection status of a cell and the time it was seen, with a test for an empty record.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** How a cell is connected, as Android's CellInfo reports it. */
enum class ConnectionStatus(val value: Int) {
    /**
     * The codes match CellInfo's, where Int.MAX_VALUE stands for CONNECTION_UNKNOWN.
     */
    None(0), PrimaryServing(1), SecondaryServing(2), Unknown(Int.MAX_VALUE);

    companion object {
        fun fromValue(value: Int): ConnectionStatus = values().firstOrNull { it.value == value } ?: Unknown
    }
}

/** When a cell was seen and how it was connected. */
interface CellConnection {
    val date: WeplanDate
    val cellConnectionStatus: ConnectionStatus
    val isRegistered: Boolean
        get() = cellConnectionStatus == ConnectionStatus.PrimaryServing || cellConnectionStatus == ConnectionStatus.SecondaryServing

    /**
     * Both conditions must hold. For example, date 0 with PrimaryServing is not empty.
     */
    fun isEmpty(): Boolean = date.millis <= 0 && cellConnectionStatus == ConnectionStatus.Unknown

    /**
     * The Unknown object meets both conditions, so isEmpty is true for it.
     */
    object Unknown : CellConnection {
        override val date: WeplanDate = WeplanDate(0L)
        override val cellConnectionStatus = ConnectionStatus.Unknown
    }
}

/** A cell as the SDK records it. */
interface CellData {
    val identity: CellIdentity
    val cellId: Long
    val date: WeplanDate
    val signalStrength: CellMetadata?
    val secondaryCellSignal: CellMetadata?
    val type: CellType
}
