/*
 * Reads the ping entity with the largest timestamp through a limit-1 descending query, and a query
 * failure is logged and returns null.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PingEntity
import com.zalrobex.utils.logger.Logger
import java.sql.SQLException

class OrmLitePingDataSource(context: Context) : SyncableEventDataSource.Ping(context) {

    override fun getLast(): PingEntity? {
        return try {
            dao.queryBuilder()
                .limit(1L)
                .orderBy("timestamp", false)
                .query()
                .firstOrNull()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting unsent Ping list")
            null
        }
    }
}
