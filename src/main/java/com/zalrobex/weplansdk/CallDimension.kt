/*
 * Pairs a call state and its time with the cell the phone was on.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.utils.date.WeplanDate

/** The call state at a moment with the cell the phone was on. */
interface CallDimension {
    val date: WeplanDate
    val callStatus: CallStatus
    fun getCell(): Cell<CellIdentity, CellMetadata>

    @Suppress("UNCHECKED_CAST")
    object Default : CallDimension {
        override val date: WeplanDate = WeplanDate(0L)
        override val callStatus: CallStatus = CallStatus.Unknown
        // Returns the shared unknown cell cast to the generic type, and this unchecked cast is why
        // the object suppresses the warning. Date 0 and Unknown status fill the rest.
        override fun getCell(): Cell<CellIdentity, CellMetadata> = Cell.UnknownCell as Cell<CellIdentity, CellMetadata>
    }
}
