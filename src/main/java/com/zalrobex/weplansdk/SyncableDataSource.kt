/*
 * Generic over the stored row type RAW, which each method reads or deletes as is.
 */
package com.zalrobex.weplansdk

/** A table of KPI records to be sent: the newest, those of a time window, and removal once sent. */
interface SyncableDataSource<RAW> {
    fun getLast(): RAW?

    fun getData(startMillis: Long, endMillis: Long, limit: Long): List<RAW>

    fun deleteData(data: List<RAW>)
}
