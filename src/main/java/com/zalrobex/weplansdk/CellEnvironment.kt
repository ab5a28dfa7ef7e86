/*
 * Groups the cells seen together: a primary cell that is always present, an optional fallback for
 * it, and lists of secondary and neighbour cells.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell

/** The serving cell with its fallback, the secondary cells and the neighbours seen with it. */
interface CellEnvironment {
    val primaryCell: Cell<CellIdentity, CellMetadata>
    val primaryFallbackCell: Cell<CellIdentity, CellMetadata>?
    val secondaryCellList: List<Cell<CellIdentity, CellMetadata>>
    val secondaryNeighbourList: List<Cell<CellIdentity, CellMetadata>>
}
