/*
 * Reads, saves and deletes stored temporal ids; deleteData accepts a list of any element type.
 */
package com.zalrobex.weplansdk

/** Stored temporal ids. */
interface TemporalIdDataSource {
    fun deleteData(elements: List<*>)
    fun getAll(): List<TemporalId>
    fun getAllByRlp(rlpId: Int): List<TemporalId>
    fun save(temporalIdInfo: TemporalIdInfo)
}
