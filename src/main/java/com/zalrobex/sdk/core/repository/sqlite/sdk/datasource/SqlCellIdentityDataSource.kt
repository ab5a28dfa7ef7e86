/*
 * Stores cell identities as entities and reads them back by timestamp. add converts through parse
 * and saves with createOrUpdate. getAll lists every row newest first, and getLastDate reports the
 * newest row's date.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.SdkDataOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.CellIdentityEntity
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellIdentityDataSource
import java.sql.SQLException

class SqlCellIdentityDataSource(context: Context) : SdkDataOrmLiteBasicDataSource<CellIdentityEntity>(context, CellIdentityEntity::class.java),
    CellIdentityDataSource<CellIdentityEntity> {

    override fun parse(cellIdentity: CellIdentity): CellIdentityEntity {
        return CellIdentityEntity().init(cellIdentity)
    }

    override fun add(cellIdentity: CellIdentity) {
        this.saveRaw(
            parse(cellIdentity)
        )
    }

    override fun getAll(): List<CellIdentityEntity> {
        return try {
            dao.queryBuilder()
                .orderBy("timestamp", false)
                .query()
        } catch (e: SQLException) {
            Logger.error(e, "Error getting CellIdentity list")
            // A failed query returns an empty list, which looks the same as an empty table.
            emptyList()
        }
    }

    override fun getLastDate(): WeplanDate? {
        return try {
            val value = dao.queryBuilder()
                .orderBy("timestamp", false)
                .limit(1L)
                .query()
                .firstOrNull()
                ?.date

            // With no rows, or a newest row whose date is null, the result is WeplanDate(0) rather
            // than null, and a query failure below returns the same value.
            value ?: WeplanDate(0)

        } catch (e: SQLException) {
            Logger.error(e, "Error getting CellIdentity list")
            WeplanDate(0)
        }
    }
}
