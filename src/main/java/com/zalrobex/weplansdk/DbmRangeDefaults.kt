/*
 * Reads and replaces the cell data settings. range spans every Int, so any dbm value,
 * Int.MAX_VALUE included, falls inside it.
 */
package com.zalrobex.weplansdk

/** Holds the cell data settings; range stands for "no ranges set". */
interface DbmRangeDefaults {
    fun getSettings(): CellDataSettings
    fun setSettings(settings: CellDataSettings)

    companion object {
        val range: IntRange = Int.MIN_VALUE..Int.MAX_VALUE
    }
}
