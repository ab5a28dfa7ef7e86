/*
 * Adds sync-oriented reads and deletes over timestamped syncable entities, and query failures are
 * logged and turned into null or an empty list.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SyncableEntity
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.SdkSnapshot
import com.zalrobex.weplansdk.SyncableDataSource
import java.sql.SQLException

abstract class SyncableSdkDataOrmLiteDataSource<RAW: SyncableEntity<SNAPSHOT>, SNAPSHOT: SdkSnapshot>(
    context: Context,
    classType: Class<RAW>) : SdkDataOrmLiteBasicDataSource<RAW>(context, classType), SyncableDataSource<RAW> {

    /**
     * Sorts by timestamp descending and keeps one row, so the entity with the newest timestamp
     * wins even if it was inserted earlier.
     */
    override fun getLast(): RAW? {
        return try {
            dao.queryBuilder()
                .limit(1L)
                .orderBy("timestamp", false)
                .query()
                .firstOrNull()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting last ${typeParameterClass}")
            null
        }
    }

    /**
     * Collects each entity's rowId and deletes them all in one deleteBatch call, which logs any
     * failure.
     */
    override fun deleteData(data: List<RAW>) {
        deleteBatch(
            data.map { ping ->
                ping.rowId
            }
        )
    }

    /**
     * BETWEEN is inclusive at both ends and rows come in _id order. For example, start 1000, end
     * 2000 and limit 50 return at most 50 rows with timestamps from 1000 to 2000, lowest _id
     * first.
     */
    override fun getData(startMillis: Long, endMillis: Long, limit: Long): List<RAW> {
        return try {
            dao.queryBuilder()
                .limit(limit)
                .orderBy("_id", true)
                .where()
                .between("timestamp", startMillis, endMillis)
                .query()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting unsent ${typeParameterClass} list")
            emptyList()
        }
    }

}
