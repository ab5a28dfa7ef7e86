/*
 * Models a serving cell's identity in layers. The *CellIdentityData interfaces hold the channel
 * fields that a secondary cell keeps. Each full identity interface adds operator codes and an area
 * code, and maps its own id onto cellId. Every level overrides clazz with its own type, so an
 * object reports the most derived interface it implements: an LTE identity answers LteCellIdentity
 * even when it is held as CellIdentityData. The Unknown objects stand in when no identity was
 * read.
 */
package com.zalrobex.weplansdk

/** Where a cell identity was read from. */
enum class CellIdentitySource(val value: Int) {
    Unknown(0), CellInfo(1), CellLocation(2);

    companion object {
        /**
         * A value without a match, such as 7, falls back to Unknown instead of throwing, so any
         * stored number reads back.
         */
        fun fromValue(value: Int): CellIdentitySource = values().firstOrNull { it.value == value } ?: Unknown
    }
}

/** The identity of a serving cell; clazz is the type its serializer is registered for. */
interface CellIdentity : CellIdentityData {
    val source: CellIdentitySource
    val cellId: Long
    val operatorNameShort: String?
    val operatorNameLong: String?

    object Unknown : CellIdentity {
        override val source = CellIdentitySource.Unknown
        // Long.MAX_VALUE lies above every id that the Int-based interfaces can produce, so it
        // cannot clash with a real LTE, WCDMA, GSM or CDMA cell id.
        override val cellId = Long.MAX_VALUE
        override val operatorNameShort: String? = null
        override val operatorNameLong: String? = null
        override val clazz: Class<*> = CellIdentity::class.java
    }
}

/** The part of a cell identity a secondary cell keeps. */
interface CellIdentityData {
    val clazz: Class<*>

    object Unknown : CellIdentityData {
        override val clazz: Class<*> = CellIdentityData::class.java
    }
}

interface NrCellIdentityData : CellIdentityData {
    val nrArfcn: Int
    val pci: Int
    override val clazz: Class<*> get() = NrCellIdentityData::class.java
}

interface LteCellIdentityData : CellIdentityData {
    val pci: Int
    val earfcn: Int
    override val clazz: Class<*> get() = LteCellIdentityData::class.java
}

interface WcdmaCellIdentityData : CellIdentityData {
    val psc: Int
    val uarfcn: Int
    override val clazz: Class<*> get() = WcdmaCellIdentityData::class.java
}

interface GsmCellIdentityData : CellIdentityData {
    val bsic: Int
    val arfcn: Int
    override val clazz: Class<*> get() = GsmCellIdentityData::class.java
}

/**
 * Declares no fields and leaves clazz abstract, so a type that implements only this interface must
 * supply clazz itself, as CdmaCellIdentity does.
 */
interface CdmaCellIdentityData : CellIdentityData

interface NrCellIdentity : CellIdentity, NrCellIdentityData {
    val mcc: Int
    val mnc: Int
    val nci: Long
    val tac: Int
    val bands: List<Int>
    /**
     * NR is the only technology whose id is already a Long; the others widen an Int, so a ci of
     * 12345 becomes a cellId of 12345L.
     */
    override val cellId: Long get() = nci
    override val clazz: Class<*> get() = NrCellIdentity::class.java
}

interface LteCellIdentity : CellIdentity, LteCellIdentityData {
    val mcc: Int
    val mnc: Int
    val ci: Int
    val tac: Int
    val bandwidth: Int
    val bands: List<Int>
    override val cellId: Long get() = ci.toLong()
    override val clazz: Class<*> get() = LteCellIdentity::class.java
}

interface WcdmaCellIdentity : CellIdentity, WcdmaCellIdentityData {
    val mcc: Int
    val mnc: Int
    val cid: Int
    val lac: Int
    override val cellId: Long get() = cid.toLong()
    override val clazz: Class<*> get() = WcdmaCellIdentity::class.java
}

interface GsmCellIdentity : CellIdentity, GsmCellIdentityData {
    val mcc: Int
    val mnc: Int
    val cid: Int
    val lac: Int
    override val cellId: Long get() = cid.toLong()
    override val clazz: Class<*> get() = GsmCellIdentity::class.java
}

interface CdmaCellIdentity : CellIdentity, CdmaCellIdentityData {
    val basestationId: Int
    val latitude: Int
    val longitude: Int
    val networkId: Int
    val systemId: Int
    override val cellId: Long get() = basestationId.toLong()
    override val clazz: Class<*> get() = CdmaCellIdentity::class.java
}
