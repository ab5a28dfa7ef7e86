/*
 * Wraps one cell of a given radio technology as its identity data, optional signal data and
 * optional connection, with one subclass each for NR, LTE, WCDMA and GSM and a shared singleton
 * for anything unrecognised. The companion `create` picks the subclass from the runtime types of
 * identity and signal, and falls back to `UnknownCell` when they don't match. Lists of cells go to
 * and from JSON through one lazily built serializer and one shared list type token.
 */
package com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary

import com.zalrobex.weplansdk.CellConnection
import com.zalrobex.weplansdk.CellIdentityData
import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.GsmCellIdentityData
import com.zalrobex.weplansdk.GsmSignalStrengthData
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LteCellIdentityData
import com.zalrobex.weplansdk.LteSignalStrengthData
import com.zalrobex.weplansdk.NrCellIdentityData
import com.zalrobex.weplansdk.NrSignalStrengthData
import com.zalrobex.weplansdk.SignalStrengthData
import com.zalrobex.weplansdk.WcdmaCellIdentityData
import com.zalrobex.weplansdk.WcdmaSignalStrengthData
import com.google.gson.reflect.TypeToken
import java.util.Collections

/**
 * The private constructor limits subclasses to the nested ones; `connection` is private, so
 * callers see only `identity` and `signal`.
 */
sealed class SecondaryCell<CellIdentity: CellIdentityData, CellSignal: SignalStrengthData> private constructor(
    val identity: CellIdentity,
    val signal: CellSignal?,
    private val connection: CellConnection?
) {

    /**
     * Each subclass returns a fixed value, so the type always agrees with the subclass that
     * `create` chose.
     */
    abstract val cellType: CellType


    /**
     * The constructors of the four technology subclasses are internal, so code outside the module
     * gets instances only through `create`.
     */
    class NrCell internal constructor(
        identity: NrCellIdentityData,
        signal: NrSignalStrengthData?,
        connection: CellConnection?
    ) : SecondaryCell<NrCellIdentityData, NrSignalStrengthData>(
        identity,
        signal,
        connection
    ) {
        override val cellType: CellType
            get() = CellType.NR
    }

    class LteCell internal constructor(
        identity: LteCellIdentityData,
        signal: LteSignalStrengthData?,
        connection: CellConnection?
    ) : SecondaryCell<LteCellIdentityData, LteSignalStrengthData>(
        identity,
        signal,
        connection
    ) {
        override val cellType: CellType
            get() = CellType.LTE
    }

    class WcdmaCell internal constructor(
        identity: WcdmaCellIdentityData,
        signal: WcdmaSignalStrengthData?,
        connection: CellConnection?
    ) : SecondaryCell<WcdmaCellIdentityData, WcdmaSignalStrengthData>(
        identity,
        signal,
        connection
    ) {
        override val cellType: CellType
            get() = CellType.WCDMA
    }

    class GsmCell internal constructor(
        identity: GsmCellIdentityData,
        signal: GsmSignalStrengthData?,
        connection: CellConnection?
    ) : SecondaryCell<GsmCellIdentityData, GsmSignalStrengthData>(
        identity,
        signal,
        connection
    ) {
        override val cellType: CellType
            get() = CellType.GSM
    }

    /**
     * Single shared instance with `Unknown` identity and no signal or connection; whatever
     * `create` received is dropped when this is returned.
     */
    object UnknownCell : SecondaryCell<CellIdentityData.Unknown, SignalStrengthData>(
        CellIdentityData.Unknown,
        null,
        null
    ) {
        override val cellType: CellType
            get() = CellType.UNKNOWN

    }


    companion object Factory {
        /**
         * Built on the first call to `fromJson` or `toJson`, not when the companion loads.
         */
        private val serializer: CellSerializer<SecondaryCell<*, *>> by lazy { GsonFactory.createSerializer(SecondaryCell::class.java) }
        /**
         * Generic list types are erased at runtime, so this token carries the element type to the
         * serializer in both directions.
         */
        val listTypeToken: TypeToken<List<SecondaryCell<*, *>>> = object : TypeToken<List<SecondaryCell<*, *>>>() {}

        fun <CellIdentity: CellIdentityData, CellSignal: SignalStrengthData> create(
            identity: CellIdentity,
            signal: CellSignal?,
            connection: CellConnection? = null
        ): SecondaryCell<CellIdentity, CellSignal> {

            return when {
                // A null signal matches every technology, so the identity type alone decides; for
                // example, an LTE identity with an NR signal fails this branch and every later one
                // and ends at `UnknownCell`.
                identity is NrCellIdentityData && (signal == null || signal is NrSignalStrengthData) -> {
                    NrCell(
                        identity = identity,
                        signal = signal as? NrSignalStrengthData,
                        connection = connection
                    ) as SecondaryCell<CellIdentity, CellSignal>
                }
                identity is LteCellIdentityData && (signal == null || signal is LteSignalStrengthData) -> {
                    LteCell(
                        identity = identity,
                        signal = signal as? LteSignalStrengthData,
                        connection = connection
                    ) as SecondaryCell<CellIdentity, CellSignal>
                }
                identity is WcdmaCellIdentityData && (signal == null || signal is WcdmaSignalStrengthData) -> {
                    WcdmaCell(
                        identity = identity,
                        signal = signal as? WcdmaSignalStrengthData,
                        connection = connection
                    ) as SecondaryCell<CellIdentity, CellSignal>
                }
                identity is GsmCellIdentityData && (signal == null || signal is GsmSignalStrengthData) -> {
                    GsmCell(
                        identity = identity,
                        signal = signal as? GsmSignalStrengthData,
                        connection = connection
                    ) as SecondaryCell<CellIdentity, CellSignal>
                }

                else -> UnknownCell as SecondaryCell<CellIdentity, CellSignal>
            }
        }

        /**
         * A null string gives an empty list without touching the serializer; otherwise the
         * deserialized list is cast unchecked to the concrete type parameters.
         */
        fun fromJson(json: String?): List<SecondaryCell<CellIdentityData, SignalStrengthData>> {
            @Suppress("UNCHECKED_CAST")
            return json?.let { serializer.deserializeList(it, listTypeToken) as List<SecondaryCell<CellIdentityData, SignalStrengthData>> } ?: Collections.emptyList()
        }

        /**
         * Uses the same serializer and token as `fromJson`, so its output can be read back by it.
         */
        fun toJson(deviceList: List<SecondaryCell<CellIdentityData, SignalStrengthData>>): String {
            return serializer.serializeList(deviceList, listTypeToken)
        }
    }

}
