/*
 * Fits six entity types to the shared EntityMigration base. Each class names the syncable
 * interface it stores, its entity class and a factory for an empty entity, and turns one cursor
 * row into an entity through readRow. readRow wraps the cursor in ORMLite's AndroidDatabaseResults
 * and lets the entity's DAO map the row. It is an extension on WeplanSdkDatabaseChange, so the
 * subclasses can call it without a receiver only because EntityMigration is one; getDao comes from
 * that base.
 */
package com.zalrobex.weplansdk

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrobex.sdk.core.database.sdk.changes.WeplanSdkDatabaseChange
import com.zalrobex.sdk.core.database.sdk.changes.WeplanSdkDatabaseChange.EntityMigration
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.GlobalThroughputEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.LocationCellEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.LogInfoEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PhoneCallEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PingEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.ScanWifiSnapshotEntity
import com.j256.ormlite.android.AndroidDatabaseResults
import com.j256.ormlite.support.ConnectionSource

/*
 * The tables that the SDK database's changes 51 and 56 rebuild: each old row is read back through
 * the entity's own column mapping and saved again into the new table.
 */

private fun <T> WeplanSdkDatabaseChange.readRow(clazz: Class<T>, cursor: Cursor): T? =
    getDao(clazz).mapSelectStarRow(AndroidDatabaseResults(cursor, null, false))

/**
 * The entity class serves as both the second and the third type argument. The lambda creates an
 * empty GlobalThroughputEntity whenever the base asks for one.
 */
internal class ThroughputEntityMigration(connectionSource: ConnectionSource, database: SQLiteDatabase) :
    EntityMigration<GlobalThroughputSyncable, GlobalThroughputEntity, GlobalThroughputEntity>(connectionSource, database, { GlobalThroughputEntity() }) {
    // Maps only the cursor's current row, so the cursor must already sit on a row. The result is
    // null when the DAO maps nothing.
    override fun fromCursor(cursor: Cursor): GlobalThroughputEntity? = readRow(getEntityClass(), cursor)
}

internal class PhoneCallEntityMigration(connectionSource: ConnectionSource, database: SQLiteDatabase) :
    EntityMigration<PhoneCallSyncable, PhoneCallEntity, PhoneCallEntity>(connectionSource, database, { PhoneCallEntity() }) {
    override fun fromCursor(cursor: Cursor): PhoneCallEntity? = readRow(getEntityClass(), cursor)
}

internal class PingEntityMigration(connectionSource: ConnectionSource, database: SQLiteDatabase) :
    EntityMigration<NetworkPingInfoSyncable, PingEntity, PingEntity>(connectionSource, database, { PingEntity() }) {
    override fun fromCursor(cursor: Cursor): PingEntity? = readRow(getEntityClass(), cursor)
}

internal class WifiScanEntityMigration(connectionSource: ConnectionSource, database: SQLiteDatabase) :
    EntityMigration<ScanWifiSyncable, ScanWifiSnapshotEntity, ScanWifiSnapshotEntity>(connectionSource, database, { ScanWifiSnapshotEntity() }) {
    override fun fromCursor(cursor: Cursor): ScanWifiSnapshotEntity? = readRow(getEntityClass(), cursor)
}

/**
 * Unlike the others, the log migration stores the general SyncableInfo type rather than an
 * interface of its own.
 */
internal class LogEntityMigration(connectionSource: ConnectionSource, database: SQLiteDatabase) :
    EntityMigration<SyncableInfo, LogInfoEntity, LogInfoEntity>(connectionSource, database, { LogInfoEntity() }) {
    override fun fromCursor(cursor: Cursor): LogInfoEntity? = readRow(getEntityClass(), cursor)
}

internal class LocationEntityMigration(connectionSource: ConnectionSource, database: SQLiteDatabase) :
    EntityMigration<LocationCellSyncable, LocationCellEntity, LocationCellEntity>(connectionSource, database, { LocationCellEntity() }) {
    override fun fromCursor(cursor: Cursor): LocationCellEntity? = readRow(getEntityClass(), cursor)
}
