package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.database.sdk.SdkDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.WifiProviderEntity
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.Where

/** The wifi providers in the given SDK database (table of WifiProviderEntity), newest first. */
class WifiProviderDataSource(database: SdkDatabaseHelper) : WifiProviderCache {

    private val dao: RuntimeExceptionDao<WifiProviderEntity, Int> = database.getRuntimeExceptionDao(WifiProviderEntity::class.java)

    override fun save(data: WifiProviderData) {
        dao.create(WifiProviderEntity().invoke(data))
    }

    override fun getByBssid(bssid: String): WifiProviderData? = first { eq("wifi_bssid", bssid) }

    override fun getUnknownWifiProviderByIp(ip: String): WifiProviderData? =
        first { eq("private_ip", ip).and().eq("wifi_bssid", WifiProviderData.UNKNOWN_BSSID) }

    private fun first(condition: Where<WifiProviderEntity, Int>.() -> Unit): WifiProviderData? = try {
        dao.queryBuilder().orderBy("_id", false).apply { where().condition() }.queryForFirst()
    } catch (e: Exception) {
        Logger.error(e, "Error reading wifi providers")
        null
    }

    override fun deleteAll() {
        dao.deleteBuilder().delete()
    }

    override fun deleteExpired() {
        dao.deleteBuilder().apply { where().lt("expires_at", WeplanDateUtils.nowMillis()) }.delete()
    }
}
