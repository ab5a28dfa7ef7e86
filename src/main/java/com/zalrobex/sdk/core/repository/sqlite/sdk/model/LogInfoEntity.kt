/*
 * Maps the log table to a row that holds only the base entity's columns, so setCustomData has
 * nothing extra to store.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.SyncableInfo
import com.j256.ormlite.table.DatabaseTable

/** A row of the SDK's log table, kept until version 57 drops it: only the columns every record has. */
@DatabaseTable(tableName = "log_info")
class LogInfoEntity : SyncableEntity<SyncableInfo>() {
    override fun setCustomData(syncableInfo: SyncableInfo) = Unit
}
