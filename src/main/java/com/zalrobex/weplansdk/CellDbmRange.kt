/*
 * Returns the shared default dBm range taken from DbmRangeDefaults.
 */
package com.zalrobex.weplansdk

/** The dBm bounds a cell signal is grouped by; none set means the whole Int range. */
object CellDbmRange {
    fun getRange(): IntRange = DbmRangeDefaults.range
}
