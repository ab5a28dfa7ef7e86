/*
 * Models one reported cell as a sealed, serializable hierarchy: each radio technology subclass
 * pairs the shared registration fields with its own details type, and kotlinx.serialization uses
 * each SerialName value to tag the concrete subclass when encoding and to pick it back when
 * decoding.
 */
package com.quabebex.client.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CustomCellInfo {

    abstract val IsRegistered: Boolean
    /**
     * Nullable, so a cell may carry no connection status; code reading it through the base type
     * must handle null.
     */
    abstract val CellConnectionStatus: Int?

    @Serializable
    @SerialName("Gsm")
    data class Gsm(
        override val IsRegistered: Boolean,
        override val CellConnectionStatus: Int?,
        val Details: GsmDetails
    ) : CustomCellInfo()

    @Serializable
    @SerialName("Lte")
    data class Lte(
        override val IsRegistered: Boolean,
        override val CellConnectionStatus: Int?,
        val Details: LteDetails
    ) : CustomCellInfo()

    @Serializable
    @SerialName("Wcdma")
    data class Wcdma(
        override val IsRegistered: Boolean,
        override val CellConnectionStatus: Int?,
        val Details: WcdmaDetails
    ) : CustomCellInfo()

    @Serializable
    @SerialName("Nr")
    data class Nr(
        override val IsRegistered: Boolean,
        override val CellConnectionStatus: Int?,
        val Details: NrDetails
    ) : CustomCellInfo()
}
