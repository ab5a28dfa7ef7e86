/*
 * Ties each stored technology value to the identity and signal interfaces its JSON maps to.
 * UNKNOWN falls back to the base CellIdentity and CellMetadata.
 */
package com.zalrobex.weplansdk

/** The radio technology of a cell; cellClasses names the identity and signal types its JSON is read into. */
enum class CellType(val value: Int, val cellClasses: CellClasses) {
    UNKNOWN(0, CellClasses(CellIdentity::class.java, CellMetadata::class.java)),
    GSM(1, CellClasses(GsmCellIdentity::class.java, GsmSignalStrength::class.java)),
    CDMA(2, CellClasses(CdmaCellIdentity::class.java, CdmaSignalStrength::class.java)),
    WCDMA(3, CellClasses(WcdmaCellIdentity::class.java, WcdmaSignalStrength::class.java)),
    LTE(4, CellClasses(LteCellIdentity::class.java, LteSignalStrength::class.java)),
    NR(5, CellClasses(NrCellIdentity::class.java, NrCellSignalStrength::class.java));

    class CellClasses(val identityClazz: Class<out CellIdentity>, val signalClazz: Class<out CellMetadata>)

    companion object {
        /**
         * A stored 4 gives LTE, whose classes are LteCellIdentity and LteSignalStrength. Any value
         * without a match, such as 9, gives UNKNOWN.
         */
        fun fromValue(value: Int): CellType = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
