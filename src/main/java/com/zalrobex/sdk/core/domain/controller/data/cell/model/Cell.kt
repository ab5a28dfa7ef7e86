/*
 * Models one observed radio cell as a technology-specific identity paired with an optional signal
 * reading and a connection, for NR, LTE, WCDMA, GSM and CDMA, plus an unknown placeholder. The
 * companion's create picks the subclass by checking the identity type and the signal type together
 * and returns the UnknownCell singleton when they don't match. The companion also holds a
 * Gson-based serializer, built on first use and shared by the single-cell and list JSON
 * conversions. Each subclass reports its CellType and may project itself into a SecondaryCell that
 * keeps only a few identity and signal fields, depending on the OS version. A secondary-cell
 * signal can be attached after construction through a mutable field.
 */
package com.zalrobex.sdk.core.domain.controller.data.cell.model

import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CdmaCellIdentity
import com.zalrobex.weplansdk.CdmaCellIdentityData
import com.zalrobex.weplansdk.CdmaSignalStrength
import com.zalrobex.weplansdk.CdmaSignalStrengthData
import com.zalrobex.weplansdk.CellConnection
import com.zalrobex.weplansdk.CellData
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.CellType
import com.zalrobex.weplansdk.GsmCellIdentity
import com.zalrobex.weplansdk.GsmCellIdentityData
import com.zalrobex.weplansdk.GsmSignalStrength
import com.zalrobex.weplansdk.GsmSignalStrengthData
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.LteCellIdentity
import com.zalrobex.weplansdk.LteCellIdentityData
import com.zalrobex.weplansdk.LteSignalStrength
import com.zalrobex.weplansdk.LteSignalStrengthData
import com.zalrobex.weplansdk.NrCellIdentity
import com.zalrobex.weplansdk.NrCellIdentityData
import com.zalrobex.weplansdk.NrCellSignalStrength
import com.zalrobex.weplansdk.NrSignalStrengthData
import com.zalrobex.weplansdk.WcdmaSignalStrength
import com.zalrobex.weplansdk.WcdmaCellIdentity
import com.zalrobex.weplansdk.WcdmaCellIdentityData
import com.zalrobex.weplansdk.WcdmaSignalStrengthData
import com.google.gson.reflect.TypeToken

/**
 * The constructor is private, so only the nested subclasses and UnknownCell can extend this sealed
 * class. The out type parameters let any subclass be handled as Cell<*, *>, which is the type the
 * serializer and create use.
 */
sealed class Cell<out IDENTITY : CellIdentity, out SIGNAL : CellMetadata?> private constructor(
    override val identity: IDENTITY,
    private val signal: SIGNAL,
    private val connection: CellConnection?
) : CellData {

    companion object {
        /**
         * The serializer is not built until parserInstance is first read, and that one instance is
         * then reused for every call.
         */
        private val parserLazy = lazy { GsonFactory.createSerializer(Cell::class.java) }
        private val parserInstance: CellSerializer<Cell<*, *>> by parserLazy
        /**
         * This anonymous TypeToken subclass keeps the generic List<Cell<*, *>> type at runtime,
         * which erasure would otherwise drop. toJson and fromJsonList both depend on it.
         */
        private val listTypeToken = object : TypeToken<List<Cell<*, *>>>() {}

        /**
         * The identity and the signal must belong to the same technology. For example, an
         * LteCellIdentity with an NrCellSignalStrength matches no branch and yields UnknownCell,
         * not an LteCell without a signal. A null signal is accepted for every identity type.
         */
        @Suppress("UNCHECKED_CAST")
        fun create(identity: CellIdentity, signal: CellMetadata?, connection: CellConnection = CellConnection.Unknown): Cell<*, *> {
            return when {
                // NR
                identity is NrCellIdentity && (signal == null || signal is NrCellSignalStrength) -> {
                    // The signal was already checked to be null or of this type, so as? passes a
                    // null signal through as null and never fails.
                    NrCell(identity, signal as? NrCellSignalStrength, connection)
                }
                // LTE
                identity is LteCellIdentity && (signal == null || signal is LteSignalStrength) -> {
                    LteCell(identity, signal as? LteSignalStrength, connection)
                }
                // WCDMA
                identity is WcdmaCellIdentity && (signal == null || signal is WcdmaSignalStrength) -> {
                    WcdmaCell(identity, signal as? WcdmaSignalStrength, connection)
                }
                // GSM
                identity is GsmCellIdentity && (signal == null || signal is GsmSignalStrength) -> {
                    GsmCell(identity, signal as? GsmSignalStrength, connection)
                }
                // CDMA
                identity is CdmaCellIdentity && (signal == null || signal is CdmaSignalStrength) -> CdmaCell(
                    identity, signal as? CdmaSignalStrength, connection,)
                else -> UnknownCell
            }
        }

        fun toJson(list: List<Cell<*, *>>): String {
            return parserInstance.serializeList(list, listTypeToken)
        }

        /**
         * A null string returns null before the parser is touched, so this path does not build the
         * serializer.
         */
        fun fromJson(jsonString: String?): Cell<*, *>? {
            return jsonString?.let { parserInstance.deserialize(it) }
        }

        /**
         * The elvis applies to the whole let expression, so both a null string and a null result
         * from deserializeList give an empty list.
         */
        fun fromJsonList(json: String?): List<Cell<*, *>> {
            return json?.let { parserInstance.deserializeList(it, listTypeToken) } ?: emptyList()
        }
    }

    // Signal of the secondary cell, set after the cell is created
    private var secondarySignal: CellMetadata? = null

    override val cellId: Long
        get() = identity.cellId
    /**
     * The date comes from the connection, so a cell built with a null connection reports the date
     * of CellConnection.Unknown.
     */
    override val date: WeplanDate
        get() = getConnection().date
    override val signalStrength: SIGNAL
        get() = signal

    /**
     * This stays null until setSecondaryCellSignal is called.
     */
    override val secondaryCellSignal: CellMetadata?
        get() = secondarySignal

    abstract override val type: CellType

    /**
     * A later call replaces any earlier value, and the field is never cleared back to null.
     */
    fun setSecondaryCellSignal(cellSignalStrength: CellMetadata) {
        this.secondarySignal = cellSignalStrength
    }

    /**
     * The constructor parameter is nullable, so this falls back to CellConnection.Unknown to keep
     * date and toSecondaryCell free of nulls.
     */
    fun getConnection(): CellConnection {
        return connection ?: CellConnection.Unknown
    }

    /**
     * Returns null when the OS version check fails or when the technology has no secondary form.
     */
    abstract fun toSecondaryCell(): SecondaryCell<*, *>?

    fun toJsonString(): String = parserInstance.serialize(this)

    class NrCell(identity: NrCellIdentity, signal: NrCellSignalStrength?, connection: CellConnection) : Cell<NrCellIdentity, NrCellSignalStrength?>(identity, signal, connection) {

        override val type: CellType
            get() = CellType.NR

        override fun toSecondaryCell(): SecondaryCell<NrCellIdentityData, NrSignalStrengthData>? {
            // The conversion happens only when OSVersionUtils reports Q or later. Otherwise no
            // secondary cell is produced.
            if (OSVersionUtils.isGreaterOrEqualThanQ()) {
                val identityData = NrIdentity(identity.nrArfcn, identity.pci)
                // A missing signal still produces a SecondaryCell, just with null signal data.
                val signalData = signalStrength?.let{ NrSignal(it.ssRsrp, it.ssRsrq, it.ssSinr) }
                return SecondaryCell.NrCell(identityData, signalData, getConnection())
            }
            return null
        }

        // A plain holder for the two NR identity fields that a secondary cell carries.
        class NrIdentity(
            override val nrArfcn: Int,
            override val pci: Int
        ) : NrCellIdentityData

        class NrSignal(
            override val ssRsrp: Int,
            override val ssRsrq: Int,
            override val ssSinr: Int
        ) : NrSignalStrengthData
    }

    class LteCell(identity: LteCellIdentity, signal: LteSignalStrength?, connection: CellConnection) : Cell<LteCellIdentity, LteSignalStrength?>(identity, signal, connection) {

        override val type: CellType
            get() = CellType.LTE

        override fun toSecondaryCell(): SecondaryCell<LteCellIdentityData, LteSignalStrengthData>? {
            // LTE, WCDMA and GSM all share this Nougat-or-later check, unlike the Q check used for
            // NR.
            if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                // The arguments are given in the constructor's order, pci first and then earfcn.
                val identityData = LteIdentity(identity.pci, identity.earfcn)
                // Only rssi, rsrp and rsrq are copied from the full LTE signal.
                val signalData = signalStrength?.let { LteSignal(it.rssi, it.rsrp, it.rsrq) }
                return SecondaryCell.LteCell(identityData, signalData, getConnection())
            }
            return null
        }

        class LteIdentity(
            override val pci: Int,
            override val earfcn: Int
        ) : LteCellIdentityData

        class LteSignal(
            override val rssi: Int,
            override val rsrp: Int,
            override val rsrq: Int
        ) : LteSignalStrengthData
    }

    class WcdmaCell(identity: WcdmaCellIdentity, signal: WcdmaSignalStrength?, connection: CellConnection) : Cell<WcdmaCellIdentity, WcdmaSignalStrength?>(identity, signal, connection) {

        override val type: CellType
            get() = CellType.WCDMA

        override fun toSecondaryCell(): SecondaryCell<WcdmaCellIdentityData, WcdmaSignalStrengthData>? {
            if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                val identityData = WcdmaIdentity(identity.psc, identity.uarfcn)
                // From the WCDMA signal, only the dbm value is kept.
                val signalData = signalStrength?.let { WcdmaSignal(it.dbm) }
                return SecondaryCell.WcdmaCell(identityData, signalData, getConnection())
            }
            return null
        }

        class WcdmaIdentity(
            override val psc: Int,
            override val uarfcn: Int,
        ) : WcdmaCellIdentityData

        class WcdmaSignal(
            override val dbm: Int
        ) : WcdmaSignalStrengthData
    }

    class GsmCell(identity: GsmCellIdentity, signal: GsmSignalStrength?, connection: CellConnection) : Cell<GsmCellIdentity, GsmSignalStrength?>(identity, signal, connection) {

        override val type: CellType
            get() = CellType.GSM

        override fun toSecondaryCell(): SecondaryCell<GsmCellIdentityData, GsmSignalStrengthData>? {
            if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
                // The identity is reduced to bsic and arfcn, and the signal below is reduced to
                // rssi.
                val identityData = GsmIdentity(identity.bsic, identity.arfcn)
                val signalData = signalStrength?.let { GsmSignal(it.rssi) }
                return SecondaryCell.GsmCell(identityData, signalData, getConnection())
            }
            return null
        }

        class GsmIdentity(
            override val bsic: Int,
            override val arfcn: Int
        ) : GsmCellIdentityData

        class GsmSignal(
            override val rssi: Int
        ) : GsmSignalStrengthData
    }

    class CdmaCell(identity: CdmaCellIdentity, signal: CdmaSignalStrength?, connection: CellConnection) : Cell<CdmaCellIdentity, CdmaSignalStrength?>(identity, signal, connection) {

        override val type: CellType
            get() = CellType.CDMA

        /**
         * CDMA cells never produce a secondary cell, whatever the OS version.
         */
        override fun toSecondaryCell(): SecondaryCell<CdmaCellIdentityData, CdmaSignalStrengthData>? {
            return null
        }
    }

    /**
     * UnknownCell is a single shared object with an Unknown identity, a null signal and an Unknown
     * connection. A secondary signal set on it is therefore seen by every reference to
     * UnknownCell.
     */
    object UnknownCell : Cell<CellIdentity, CellMetadata?>(CellIdentity.Unknown, null, CellConnection.Unknown) {

        override val type: CellType
            get() = CellType.UNKNOWN

        /**
         * Always returns null, like the CDMA cell.
         */
        override fun toSecondaryCell(): SecondaryCell<CdmaCellIdentityData, CdmaSignalStrengthData>? {
            return null
        }
    }
}
