/*
 * Models a neighbouring cell as a sealed hierarchy keyed by radio technology, pairing an identity
 * with an optional signal and connection status. The create factory inspects the runtime types of
 * identity and signal to choose the matching subclass, and falls back to the UnknownCell singleton
 * when the two disagree or the technology is not one of NR, LTE, WCDMA or GSM. The companion also
 * holds the list type token and a lazily created NeighbourCellSerializer that turn lists into JSON
 * strings and back; the phone-call serializer reuses the same token. Each subclass reports its
 * technology through getNetworkType.
 */
package com.zalrobex.sdk.core.domain.controller.data.cell.model.neighbour

import com.zalrobex.weplansdk.CellConnection as CellConnectionStatus
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.CellSerializer as JsonListSerializer
import com.zalrobex.weplansdk.CellIdentityData as NeighbourCellIdentity
import com.zalrobex.weplansdk.SignalStrengthData as NeighbourCellSignal
import com.zalrobex.weplansdk.GsmCellIdentityData as NeighbourGsmCellIdentity
import com.zalrobex.weplansdk.GsmSignalStrengthData as NeighbourGsmCellSignal
import com.zalrobex.weplansdk.LteCellIdentityData as NeighbourLteCellIdentity
import com.zalrobex.weplansdk.LteSignalStrengthData as NeighbourLteCellSignal
import com.zalrobex.weplansdk.NrCellIdentityData as NeighbourNrCellIdentity
import com.zalrobex.weplansdk.NrSignalStrengthData as NeighbourNrCellSignal
import com.zalrobex.weplansdk.WcdmaCellIdentityData as NeighbourWcdmaCellIdentity
import com.zalrobex.weplansdk.WcdmaSignalStrengthData as NeighbourWcdmaCellSignal
import com.google.gson.reflect.TypeToken
import java.util.Collections

/**
 * The type parameters tie identity and signal to one technology family; signal and connection may
 * be null.
 */
sealed class NeighbourCell<CellIdentity : NeighbourCellIdentity, CellSignal : NeighbourCellSignal>(
    val identity: CellIdentity,
    val signal: CellSignal?,
    private val connection: CellConnectionStatus?
) {

    companion object {
        /**
         * Lazy, so the serializer is only built the first time toJson or parseList runs.
         */
        private val serializer: JsonListSerializer<NeighbourCell<*, *>> by lazy { NeighbourCellSerializer() }

        // Picks the subclass whose technology matches both the identity and the (optional) signal
        @Suppress("UNCHECKED_CAST")
        fun <CellIdentity : NeighbourCellIdentity, CellSignal : NeighbourCellSignal> create(identity: CellIdentity, signal: CellSignal?, connection: CellConnectionStatus? = null): NeighbourCell<CellIdentity, CellSignal> {
            // A null signal matches any technology, so an LTE identity with null signal gives
            // LteCell, while an LTE identity with a GSM signal matches no branch and gives
            // UnknownCell. The final cast is unchecked, so the caller's type arguments are
            // asserted rather than verified, including when UnknownCell is returned.
            return when {
                identity is NeighbourNrCellIdentity && (signal == null || signal is NeighbourNrCellSignal) ->
                    NrCell(identity, signal as NeighbourNrCellSignal?, connection)
                identity is NeighbourLteCellIdentity && (signal == null || signal is NeighbourLteCellSignal) ->
                    LteCell(identity, signal as NeighbourLteCellSignal?, connection)
                identity is NeighbourWcdmaCellIdentity && (signal == null || signal is NeighbourWcdmaCellSignal) ->
                    WcdmaCell(identity, signal as NeighbourWcdmaCellSignal?, connection)
                identity is NeighbourGsmCellIdentity && (signal == null || signal is NeighbourGsmCellSignal) ->
                    GsmCell(identity, signal as NeighbourGsmCellSignal?, connection)

                else -> UnknownCell
            } as NeighbourCell<CellIdentity, CellSignal>
        }

        /**
         * The list token is passed so the serializer knows the element type of the generic list.
         */
        fun toJson(deviceList: List<NeighbourCell<NeighbourCellIdentity, NeighbourCellSignal>>): String {
            return serializer.serializeList(deviceList, listTypeToken)
        }

        @Suppress("UNCHECKED_CAST")
        fun parseList(json: String?): List<NeighbourCell<NeighbourCellIdentity, NeighbourCellSignal>> {
            // Both a null input string and a null result from deserializeList give an empty list.
            return json?.let { serializer.deserializeList(it, listTypeToken) as List<NeighbourCell<NeighbourCellIdentity, NeighbourCellSignal>>? } ?: Collections.emptyList()
        }

        /**
         * The anonymous subclass keeps the full generic list type available at runtime, which Gson
         * needs to pick the element adapter.
         */
        val listTypeToken: TypeToken<List<NeighbourCell<*, *>>> = object : TypeToken<List<NeighbourCell<*, *>>>() {}
    }

    abstract fun getNetworkType(): CellType

    class NrCell(identity: NeighbourNrCellIdentity, signal: NeighbourNrCellSignal?, connection: CellConnectionStatus?) : NeighbourCell<NeighbourNrCellIdentity, NeighbourNrCellSignal>(identity, signal, connection) {
        override fun getNetworkType(): CellType = CellType.NR
    }
    class LteCell(identity: NeighbourLteCellIdentity, signal: NeighbourLteCellSignal?, connection: CellConnectionStatus?) : NeighbourCell<NeighbourLteCellIdentity, NeighbourLteCellSignal>(identity, signal, connection) {
        override fun getNetworkType(): CellType = CellType.LTE
    }
    class WcdmaCell(identity: NeighbourWcdmaCellIdentity, signal: NeighbourWcdmaCellSignal?, connection: CellConnectionStatus?) : NeighbourCell<NeighbourWcdmaCellIdentity, NeighbourWcdmaCellSignal>(identity, signal, connection) {
        override fun getNetworkType(): CellType = CellType.WCDMA
    }
    class GsmCell(identity: NeighbourGsmCellIdentity, signal: NeighbourGsmCellSignal?, connection: CellConnectionStatus?) : NeighbourCell<NeighbourGsmCellIdentity, NeighbourGsmCellSignal>(identity, signal, connection) {
        override fun getNetworkType(): CellType = CellType.GSM
    }
    /**
     * A single shared instance with the Unknown identity and null signal and connection, so every
     * unmatched create call returns this same object.
     */
    object UnknownCell : NeighbourCell<NeighbourCellIdentity.Unknown, NeighbourCellSignal>(NeighbourCellIdentity.Unknown, null, null) {
        override fun getNetworkType(): CellType = CellType.UNKNOWN
    }
}
