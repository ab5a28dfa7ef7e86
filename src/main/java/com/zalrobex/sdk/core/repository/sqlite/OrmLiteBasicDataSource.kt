/*
 * Implements the raw-row storage contract on an OrmLite table for one entity class, through a
 * RuntimeExceptionDao taken from the open helper. Most operations log failures and swallow them,
 * so callers see only a null or an unchanged table. getCount has no catch and lets errors
 * propagate. Batch saves run inside the DAO's batch task and reuse the single-row save.
 */
package com.zalrobex.sdk.core.repository.sqlite

import com.zalrobex.utils.logger.Logger
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException

abstract class OrmLiteBasicDataSource<RAW>(
    val typeParameterClass: Class<RAW>,
    private val helper: OrmLiteSqliteOpenHelper
) : BasicDataSource<RAW> {

    /**
     * Built once per instance from the helper, and subclasses query through it directly.
     */
    val dao: RuntimeExceptionDao<RAW, Int> = helper.getRuntimeExceptionDao(typeParameterClass)

    override fun clear() {
        try {
            TableUtils.clearTable(helper.connectionSource, typeParameterClass)
        } catch (e: SQLException) {
            Logger.error(e, "Error clearing table %s from %s", typeParameterClass.name, helper.databaseName)
        }

    }

    override fun delete(data: RAW) {
        // RAW has no upper bound, so it may be a nullable type, and a null row is silently
        // ignored.
        if (data != null) {
            try {
                dao.delete(data)
            } catch (e: Exception) {
                Logger.error(e, "Error trying to delete data")
            }

        }
    }

    override fun deleteBatch(ids: List<Int>) {
        try {
            dao.deleteIds(ids)
        } catch (e: Exception) {
            Logger.error(e, "Error trying to delete batch")
        }

    }

    override fun getCount(): Long {
        return dao.countOf()
    }

    override fun getFirst(): RAW? {
        var raw: RAW? = null
        try {
            raw = dao.queryBuilder().queryForFirst()
        } catch (e: SQLException) {
            Logger.error(e, "Error trying to get if data is empty")
        }

        return raw
    }

    override fun isEmpty(): Boolean {
        // A failed query also makes getFirst return null, so an unreadable table reports as empty.
        return getFirst() == null
    }

    override fun saveRaw(data: RAW) {
        try {
            dao.createOrUpdate(data)
        } catch (e: RuntimeException) {
            Logger.error(e, "Error trying to save data")
        }

    }

    override fun saveRawBatch(data: List<RAW>) {
        try {
            // Each item goes through saveRaw, which logs and swallows its own RuntimeException, so
            // one bad row is skipped while the rest of the batch still saves.
            dao.callBatchTasks<Void> { saveEach(data, this) }
        } catch (e: Exception) {
            Logger.error(e, "Error trying to save batch")
        }

    }

    companion object {
        /**
         * Returns null only because the batch task's Callable must produce a Void value.
         */
        private fun <T> saveEach(data: List<T>, source: OrmLiteBasicDataSource<T>): Void? {
            for (o in data) {
                source.saveRaw(o)
            }
            return null
        }
    }
}
