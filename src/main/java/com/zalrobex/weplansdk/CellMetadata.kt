/*
 * Models signal readings the same way as cell identities. The *SignalStrengthData interfaces hold
 * the few measures a secondary cell keeps. Each full interface adds the rest and fixes type to its
 * own technology, so an implementation never sets type. clazz is overridden at every level, so the
 * most derived interface wins, whatever reference the object is held by.
 */
package com.zalrobex.weplansdk

/** Where a signal reading was taken from. */
enum class CellSignalStrengthSource(val value: Int) {
    Unknown(0), CellInfo(1), SignalStrength(2);

    companion object {
        /**
         * Any value without a constant, such as 9, reads as Unknown.
         */
        fun fromValue(value: Int): CellSignalStrengthSource = values().firstOrNull { it.value == value } ?: Unknown
    }
}

/** The signal of a cell; Int.MAX_VALUE marks a value that is not available. */
interface CellMetadata : SignalStrengthData {
    val source: CellSignalStrengthSource
    /**
     * WcdmaSignalStrengthData declares a dbm of the same name, so in WcdmaSignalStrength one
     * property satisfies both interfaces.
     */
    val dbm: Int
    val asuLevel: Int
    val type: CellType
}

/** The part of a signal a secondary cell keeps. */
interface SignalStrengthData {
    val clazz: Class<*>
}

interface NrSignalStrengthData : SignalStrengthData {
    val ssRsrp: Int
    val ssRsrq: Int
    val ssSinr: Int
    override val clazz: Class<*> get() = NrSignalStrengthData::class.java
}

interface LteSignalStrengthData : SignalStrengthData {
    val rssi: Int
    val rsrp: Int
    val rsrq: Int
    override val clazz: Class<*> get() = LteSignalStrengthData::class.java
}

interface WcdmaSignalStrengthData : SignalStrengthData {
    val dbm: Int
    override val clazz: Class<*> get() = WcdmaSignalStrengthData::class.java
}

interface GsmSignalStrengthData : SignalStrengthData {
    val rssi: Int
    override val clazz: Class<*> get() = GsmSignalStrengthData::class.java
}

/**
 * With no fields of its own, this interface leaves clazz abstract; CdmaSignalStrength supplies it.
 */
interface CdmaSignalStrengthData : SignalStrengthData

interface NrCellSignalStrength : CellMetadata, NrSignalStrengthData {
    /**
     * The csi* values exist only in the full interface; a secondary NR cell keeps just the ss*
     * values.
     */
    val csiRsrp: Int
    val csiRsrq: Int
    val csiSinr: Int
    override val type: CellType get() = CellType.NR
    override val clazz: Class<*> get() = NrCellSignalStrength::class.java
}

interface LteSignalStrength : CellMetadata, LteSignalStrengthData {
    val signalStrength: Int
    val rssnr: Int
    val cqi: Int
    val timingAdvance: Int
    override val type: CellType get() = CellType.LTE
    override val clazz: Class<*> get() = LteSignalStrength::class.java
}

interface WcdmaSignalStrength : CellMetadata, WcdmaSignalStrengthData {
    val level: Int
    val bitErrorRate: Int
    /**
     * Here rssi is a field of its own, not derived from dbm as it is on GSM.
     */
    val rssi: Int
    val rscp: Int
    val ecno: Int
    override val type: CellType get() = CellType.WCDMA
    override val clazz: Class<*> get() = WcdmaSignalStrength::class.java
}

interface GsmSignalStrength : CellMetadata, GsmSignalStrengthData {
    val signalStrength: Int
    val bitErrorRate: Int
    val timingAdvance: Int
    /** On GSM the RSSI is the signal's dBm value. */
    override val rssi: Int get() = dbm
    override val type: CellType get() = CellType.GSM
    override val clazz: Class<*> get() = GsmSignalStrength::class.java
}

interface CdmaSignalStrength : CellMetadata, CdmaSignalStrengthData {
    val cdmaDbm: Int
    val cdmaEcio: Int
    val cdmaLevel: Int
    val evdoDbm: Int
    val evdoEcio: Int
    val evdoLevel: Int
    val evdoSnr: Int
    override val type: CellType get() = CellType.CDMA
    override val clazz: Class<*> get() = CdmaSignalStrength::class.java
}
