/*
 * Joins a cell with the user's location when it was seen, and CellDataFactory builds these.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable

/** A cell together with the user's location when it was seen. */
interface CellData2 {
    val cellId: Long
    val userLocation: LocationReadable?
    fun toCellSdk(): Cell<CellIdentity, CellMetadata>
}

object CellDataFactory {
    /**
     * Keeps the given cell as it is: cellId is read once at creation, and toCellSdk returns that
     * same cell.
     */
    fun create(cell: Cell<CellIdentity, CellMetadata>, location: LocationReadable?): CellData2 = object : CellData2 {
        override val cellId: Long = cell.cellId
        override val userLocation: LocationReadable? = location
        override fun toCellSdk(): Cell<CellIdentity, CellMetadata> = cell
    }
}
