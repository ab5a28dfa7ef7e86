/*
 * Stores Wi-Fi provider records in an ORMLite-backed SQLite table and serves them through
 * WifiProviderCache: save turns incoming data into an entity, while the lookups and deletes build
 * queries on the inherited dao. Every read sorts by _id descending, so when several rows match,
 * the one with the highest _id comes first. Each database call catches SQLException, logs it and
 * then does nothing, returns an empty list or returns null, so callers never receive the
 * exception.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context

import com.zalrobex.sdk.core.repository.sqlite.sdk.SdkDataOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.WifiProviderEntity
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.WifiProviderCache
import com.zalrobex.weplansdk.WifiProviderData

import java.sql.SQLException

class SqliteWifiProviderDataSource(
    context: Context
) : SdkDataOrmLiteBasicDataSource<WifiProviderEntity>(context, WifiProviderEntity::class.java),
    WifiProviderCache {

    /**
     * A deleteBuilder with no where clause removes every row in the table.
     */
    override fun deleteAll() {
        try {
            val sb = dao.deleteBuilder()
            sb.delete()
        } catch (e: SQLException) {
            Logger.error(e, "Error in deleteAll")
        }
    }

    override fun deleteExpired() {

        try {
            val sb = dao.deleteBuilder()
            // Only entries stored under the placeholder BSSID of unknown providers expire
            sb.where()
                .eq("wifi_bssid", "02:00:00:00:00:00")
                .and()
                .lt("expires_at", WeplanDateUtils.nowMillis())

            // Rows are deleted only when both conditions hold and expires_at is strictly before
            // the current time in milliseconds, so rows with any other BSSID stay whatever their
            // expiry.
            sb.delete()
        } catch (e: SQLException) {
            Logger.error(e, "Error in deleteExpired")
        }
    }

    fun getAll(): List<WifiProviderData> {
        return try {
            val sb = dao.queryBuilder()
            sb.orderBy("_id", false)
            sb.query()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting ${typeParameterClass}")
            emptyList()
        }
    }

    override fun getByBssid(bssid: String): WifiProviderData? {
        return try {
            val qb = dao.queryBuilder()
            qb.orderBy("_id", false)
            // queryForFirst on this where gives the highest-_id row for the BSSID, or null when
            // none matches.
            val where = qb.where()
            where.eq("wifi_bssid", bssid)
            where.queryForFirst()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting ${typeParameterClass} by bssid: $bssid")
            null
        }
    }

    override fun getUnknownWifiProviderByIp(ip: String): WifiProviderData? {
        return try {
            val qb = dao.queryBuilder()
            qb.orderBy("_id", false)
            val where = qb.where()
            where.eq("private_ip", ip).and().eq("wifi_bssid", "02:00:00:00:00:00")
            where.queryForFirst()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting ${typeParameterClass} by ip: $ip")
            null
        }
    }

    override fun save(data: WifiProviderData) {
        // A new entity is filled from data through invoke and then handed to the base class's
        // saveRaw.
        saveRaw(WifiProviderEntity().invoke(data))
    }
}
