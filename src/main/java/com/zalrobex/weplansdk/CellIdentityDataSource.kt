/*
 * parse turns an identity into the stored form T, add records one, getAll returns the stored
 * forms, and getLastDate is nullable, so callers must handle having none.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** The cell identities seen by the SDK, newest first. */
interface CellIdentityDataSource<T> {
    fun parse(cellIdentity: CellIdentity): T
    fun add(cellIdentity: CellIdentity)
    fun getAll(): List<T>
    fun getLastDate(): WeplanDate?
}
