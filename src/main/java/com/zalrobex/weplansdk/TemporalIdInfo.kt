/*
 * Plain values to save; TemporalIdDataSource.save takes one of these.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** A temporal id to store: its id, the line plan it belongs to and when it was made. */
interface TemporalIdInfo {
    val id: String
    val rlpId: Int
    val creationDate: WeplanDate
}
