/*
 * Finds the newest location-cell entity in a time window for one subscription, cell id and
 * geohash, and logs the SQL and the dates it returns.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.LocationCellEntity
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.SdkSubscription
import java.sql.SQLException

class OrmLiteLocationCellDataSource(
    context: Context
) : SyncableEventDataSource.LocationCell(context) {

    override fun getLatest(sdkSubscription: SdkSubscription, startMillis: Long, endMillis: Long, cellId: Long, geohash: String): LocationCellEntity? {
        return try {
            // All four conditions are ANDed, and the descending timestamp order with limit 1 picks
            // the latest match. For example, window 0 to 5000 with matching rows at 3000 and 4500
            // returns the 4500 row.
            val where = dao.queryBuilder()
                .limit(1L)
                .orderBy("timestamp", false)
                .where()
                .between("timestamp", startMillis, endMillis)
                .and()
                .eq("subscription_id", sdkSubscription.subscriptionId)
                .and()
                .eq("cell_id", cellId)
                .and()
                .eq("geohash", geohash)

            Logger.info("Query: ${where.statement}")
            val queryResult = where.query()

            Logger
                .info("Query Result: ${queryResult.map { it.date }}")

            // An empty result gives null, and so does a query failure in the catch below.
            queryResult
                .firstOrNull()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting unsent LocationCellEntity list")
            null
        }
    }
}
