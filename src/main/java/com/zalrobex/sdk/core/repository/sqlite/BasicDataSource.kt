/*
 * Declares storage operations on raw rows: clear, delete singly or by id, count, first row, and
 * single or batch saves.
 */
package com.zalrobex.sdk.core.repository.sqlite

interface BasicDataSource<Raw> {

    fun clear()

    fun delete(data: Raw)

    fun deleteBatch(ids: List<Int>)

    fun getCount(): Long

    fun getFirst(): Raw?

    fun isEmpty(): Boolean

    fun saveRaw(data: Raw)

    fun saveRawBatch(data: List<Raw>)
}
